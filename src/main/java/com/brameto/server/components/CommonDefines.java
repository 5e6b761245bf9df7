/*
 * Shared constants for the sorter server: command bytes, frame header and trailer bytes, field
 * sizes, reserved slot ids, drop-reason codes with their text forms, and the keys used in JSON and
 * attribute messages. Nothing here is computed, and every field is public static final, so other
 * classes read the values directly. Changing a value therefore changes the wire bytes or message
 * keys wherever it is used. Some names share one value: both 0x0A slot commands are 10, and both
 * 0x0B parameter commands are 0x0B. A byte compared against either name of such a pair matches
 * both.
 */
package com.brameto.server.components;

/**
 * 用于常量定义
 * 
 */
public class CommonDefines {

	public static final String SYSTEM_TIME = "SystemTime";

	/**
	 * This and NO_DEST_SITE_NAME are fixed marker strings whose text equals their own names; any
	 * comparison against them is exact and case-sensitive.
	 */
	public static final String NO_DEST_SITE_CODE = "NoDestSiteCode";

	public static final String NO_DEST_SITE_NAME = "NoDestSiteName";

	public static final String SORT_SOURCE_NO_BARCODE_AND_DROPPED = "无码下架";

	/**
	 * 时间戳长度
	 */
	public static final int TIME_STAMP_LENGTH = 4;

	/**
	 * Eight bytes, twice TIME_STAMP_LENGTH; the two widths equal the byte sizes of a Java int and
	 * a Java long.
	 */
	public static final int TIME_STAMP_LENGTH_LONG = 8;

	/**
	 * 实际格口数量
	 */
	public static final int PHYSICAL_SLOT_NUMBER = 87;

	/**
	 * 默认的格口最大容量
	 */
	public static final int SLOT_DEFAULT_MAX_NUMBER = 10000;

	/**
	 * 消息的协议号位置
	 */
	public static final int PROTOCOL_COMMAND_POSITION = 2;

	/**
	 * The four-letter text "null", not a Java null reference; it must be compared with equals, and
	 * a field that really holds null will not match it.
	 */
	public static final String NULL_DEFINE = "null";

	/**
	 * Upper case, unlike NULL_DEFINE, so a case-sensitive equals never matches "none".
	 */
	public static final String NONE_DEFINE = "NONE";

	/**
	 * 当前已满的格口上报命令
	 */
	public static final byte COMMAND_0X0A_SLOT_FULL_NOTIFY = 10;

	/**
	 * 当前已空的格口上报命令
	 */
	public static final byte COMMAND_0X0A_SLOT_EMPTY_NOTIFY = 10;

	/**
	 * 告知服务器已收到满格和空格请求命令
	 */
	public static final byte[] REPLAY_FULL_SLOT_NOTIFY = { 0x02 };

	/**
	 * Zero, the same value as PROTOCOL_SLOT_IS_UNLOCKED and DROPPED_TYPE_NORMAL_INFO, so a zero
	 * read from a message matches all three names.
	 */
	public static final int EMPTY_FACTUAL_SLOT_DEFINE = 0;

	/**
	 * 上位机命令定义：0x01 设备心跳反馈
	 */
	public static final byte COMMAND_0X01_MACHINE_STATUS_NOTIFY = 0x01;

	/**
	 * 上位机命令定义：0x02 同步统计信息反馈
	 */
	public static final byte COMMAND_0X02_SYCHRONIZATION_STATISTICS = 0x02;

	/**
	 * 上位机命令定义：0x03 包裹到达通知
	 */
	public static final byte COMMAND_0X03_PACKET_ON = 0x03;

	/**
	 * 上位机命令定义：0x04 扫码枪扫描结果通知
	 */
	public static final byte COMMAND_0X04_SCANNED_BARCODE = 0x04;

	/**
	 * 上位机命令定义：0x05 供件口状态请求
	 */
	public static final byte COMMAND_0X05_SUPPLY_PLATFORM_STATUS = 0x05;

	/**
	 * 上位机命令定义：0x06 查询包裹条码分拣信息
	 */
	public static final byte COMMAND_0X06_REQUEST_SORT_INFO = 0x06;

	/**
	 * 上位机命令定义：0x07 根据分拣结果上下给客户端，然后获取到carId后无条码上下，然后有carId之后上下
	 */
	public static final byte COMMAND_0X07_CARID_SORT_INFO_COMMAND = 0x07;

	/**
	 * 上位机命令定义：0x08 包裹下架
	 */
	public static final byte COMMAND_0X08_PACKET_OFF_DOWN = 0x08;

	/**
	 * 上位机命令定义：0x09 格口异常
	 */
	public static final byte COMMAND_0X09_SLOT_EXCEPTION_NOTIFY = 0x09;

	/**
	 * 上位机命令定义：0x0B 设备开始读取超过设定值时，向WCS发送分拣参数请求
	 */
	public static final byte COMMAND_0X0B_SORTER_PARAMS_REQUEST = 0x0B;

	/**
	 * 上位机命令定义：0x0B 设备开始读取超过设定值时，接收服务器端回复分拣参数请求
	 */
	public static final byte COMMAND_0X0B_SORTER_PARAMS_RESPONSE = 0x0B;

	/**
	 * 上位机命令定义：0x0C 上报供件口当前场景通知
	 */
	public static final byte COMMAND_0X0C_SCHEME_CHANGE_NOTIFY = 0x0C;

	/**
	 * 上位机命令定义：0x0E 上报复位平台命令通知
	 */
	public static final byte COMMAND_0X0E_RESET_PLAT_NOTIFY = 0x0E;

	/**
	 * 上位机命令定义：0x0F 格口已满心跳
	 */
	public static final byte COMMAND_0X0F_SLOT_PACK_REQUEST = 0x0F;

	/**
	 * 上位机命令定义：0x11响应时间状态噢
	 */
	public static final byte COMMAND_0X11_ECHO_TIME_RESPONSE = 0x11;

	/**
	 * 上位机命令定义：0x12 查询垃圾格口的应答
	 */
	public static final byte COMMAND_0X12_QUERY_TRASH_SLOT_RESPONSE = 0x12;

	/**
	 * 上位机命令定义：0x23 设置供件平台识别模式应答
	 */
	public static final byte COMMAND_0X23_SET_PLAT_MODE_RESPONSE = 0x23;

	/**
	 * 上位机命令定义：0x24 获取供件平台识别模式应答
	 */
	public static final byte COMMAND_0X24_GET_PLAT_MODE_RESPONSE = 0x24;

	/**
	 * 上位机命令定义：0x25 格口解锁命令
	 */
	public static final byte COMMAND_0X25_SLOT_UNLOCK_REQUEST = 0x25;

	/**
	 * 上位机命令定义：0x65 Packet Status 上报包裹状态命令
	 */
	public static final byte COMMAND_0X65_PACKET_STATUS = 0x65;

	/**
	 * Two bytes hold car ids up to 65535 when read unsigned, but only up to 32767 when read as a
	 * signed short.
	 */
	public static final int PROTOCOL_CAR_ID_SIZE = 2;

	/**
	 * 接收的服务内容初始化大小
	 */
	public static final int SERVICE_CONTENT_INIT_SIZE = 256;

	/**
	 * Service names such as "PacketOn" and "SortInfo" are upper camel case, while field keys such
	 * as "carId" are lower camel case; both are matched as exact text.
	 */
	public static final String JSON_SERVICE_NAME = "ServiceName";

	public static final String JSON_PACKET_ON_NAME = "PacketOn";

	public static final String JSON_PACKET_SERIAL_NUMBER = "serialNumber";

	public static final String JSON_SORT_INFO_NAME = "SortInfo";

	public static final String JSON_SORT_RESULT = "sortResult";

	/**
	 * Same text as DROPPED_TYPE_NORMAL_CONTENT, so either constant yields "normal".
	 */
	public static final String JSON_SORT_RESULT_NORMAL = "normal";

	public static final String JSON_SORT_RESULT_NO_FIND_SORT_PLAN = "noFindSortPlan";

	/**
	 * Same text as ATTR_MESSAGE_CAR_ID, so either name produces the key "carId".
	 */
	public static final String JSON_CAR_ID = "carId";

	public static final String JSON_DROPPED_SLOT_ID = "droppedSlotId";

	public static final String JSON_PLAT_ID = "platId";

	public static final String JSON_SLOT_ID = "slotId";

	/**
	 * Same key text as ATTR_MESSAGE_RECEIVE_CONTENT.
	 */
	public static final String JSON_SORT_CONTENT = "content";

	public static final String JSON_SCANNED_RECEIVED_NAME = "ScannedReceived";

	public static final String JSON_PACKET_OFF_NAME = "PacketOff";

	/**
	 * Same key text as ATTR_MESSAGE_BARCODE.
	 */
	public static final String JSON_SKU_BARCODE = "barcode";
	
	public static final String JSON_SOW_WALL_HEART = "SowWallHeartBeat";

	/**
	 * 协议号长度
	 */
	public static final int PROTOCOL_SERIAL_NUMBER_BUFFER_SIZE = 1;

	/**
	 * Four bytes hold up to 4294967295 unsigned, which is past the int maximum of 2147483647, so
	 * an unsigned read of this field needs a long.
	 */
	public static final int PROTOCOL_SERIAL_NUMBER_SIZE = 4;

	/**
	 * Two bytes cover ids up to 65535, enough for the 87 physical slots and for the reserved ids
	 * 9990 to 9997 below.
	 */
	public static final int PROTOCOL_SLOT_BUFFER_SIZE = 2;

	/**
	 * Lock state is carried as 0 or 1; any other value matches neither this name nor
	 * PROTOCOL_SLOT_IS_LOCKED.
	 */
	public static final int PROTOCOL_SLOT_IS_UNLOCKED = 0;

	public static final int PROTOCOL_SLOT_IS_LOCKED = 1;

	/**
	 * The reserved slot ids 9990 to 9997 lie far above the 87 physical slots, so none of them can
	 * equal a real slot number.
	 */
	public static final int PROTOCOL_SLOT_ID_NO_RECOGNIZED = 9997;

	public static final int PROTOCOL_SLOT_ID_TRASH = 9996;

	public static final int SLOT_ID_SORT_PLAN_NO_FIND = 9990;

	/**
	 * 9991 is also the value of DROPPED_TYPE_UNKNOW_BARCODE_INFO, so a bare 9991 matches both
	 * names.
	 */
	public static final int SLOT_ID_IS_LOCKED = 9991;

	public static final int PROTOCOL_BARCODE_LENGTH = 13;

	/**
	 * 处理消息是供件口为空
	 */
	public static final int DROPPED_TYPE_NORMAL_INFO = 0;

	/**
	 * 处理消息时供件口不为空，条码为空
	 */
	public static final int DROPPED_TYPE_UNKNOW_BARCODE_INFO = 9991;

	/**
	 * 分拣计划无法获取
	 */
	public static final int DROPPED_TYPE_WEB_SERVICE_NO_DATA_INFO = 9993;

	/**
	 * 目标格口无数据
	 */
	public static final int DROPPED_TYPE_NO_SORT_PLAN_INFO = 9994;

	/**
	 * Slot is filled or locked
	 */
	public static final int DROPPED_TYPE_LOCK_SLOT_INFO = 9992;

	/**
	 * Each *_CONTENT text goes with the *_INFO code that has the same middle name; for example,
	 * DROPPED_TYPE_LOCK_SLOT_INFO 9992 goes with "lock-slot". The texts are matched literally, so
	 * their spelling must stay exactly as written.
	 */
	public static final String DROPPED_TYPE_NORMAL_CONTENT = "normal";

	public static final String DROPPED_TYPE_UNKNOW_BARCODE_CONTENT = "unknow-barcode";

	public static final String DROPPED_TYPE_WEB_SERVICE_NO_DATA_CONTENT = "web-srevice-no-data";

	public static final String DROPPED_TYPE_NO_SORT_PLAN_CONTENT = "no-sort-plan";

	public static final String DROPPED_TYPE_LOCK_SLOT_CONTENT = "lock-slot";

	/**
	 * 格口异常信息字段
	 */
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT = "physicalSlot";

	/**
	 * The logical slot keys sit beside "physicalSlot", so a slot message can carry both the
	 * physical number and the logical id and label.
	 */
	public static final String ATTR_MESSAGE_LOGIC_SLOT = "logicSlot";

	public static final String ATTR_MESSAGE_LOGIC_SLOT_NAME = "logicSlotName";

	public static final String ATTR_MESSAGE_BARCODE = "barcode";

	/** 分拣机端口0/ 格口满，但是还缺货，1其他PLC异常 2格口满且无缺货 **/
	/** PLC端口 0 分段口满 1 格口缺货 2 格口满了（没有缺货） */
	public static final String ATTR_MESSAGE_MAIL_TYPE = "mailType";

	public static final String ATTR_MESSAGE_ARRIVE_CODE = "arriveCode";

	public static final String ATTR_MESSAGE_ERROR_INFO = "errorInfo";

	public static final String ATTR_MESSAGE_RECEIVE_CONTENT = "content";

	public static final String ATTR_MESSAGE_CONNECTION_ID = "connId";

	public static final String ATTR_MESSAGE_RECEIVE_DATE = "date";

	public static final String ATTR_MESSAGE_RESULT = "result";

	public static final String ATTR_MESSAGE_CONTENT_LENGTH = "contentLen";

	public static final String ATTR_MESSAGE_CAR_ID = "carId";

	public static final String ATTR_MESSAGE_DROPPED_SLOT_ID = "droppedSlot";

	public static final String ATTR_MESSAGE_SORTER_CONNECT_STATUS = "sorterConnect";

	public static final String ATTR_MESSAGE_WORK_SPACE_CODE = "workspace";

	public static final String ATTR_MESSAGE_SERVER_VERSION = "serverVersion";

	/**
	 * "physicalSlotId" differs from "physicalSlot" above, and "slotName" names the physical slot;
	 * the text, not the constant name, is what appears in messages.
	 */
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_ID = "physicalSlotId";

	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_NAME = "slotName";

	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_IS_LOCKED = "isLocked";

	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_ERROR_CODE = "errorCode";
	
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_CURRENT_NUM = "currentNum";
	
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_MAX_NUM = "maxNum";
	
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_TOTAL_NUM = "totalNum";
	
	public static final String ATTR_MESSAGE_PHYSICAL_SLOT_TYPE = "slotType";

	/**
	 * Four bytes, each with every bit set; the length equals TIME_STAMP_LENGTH and
	 * PROTOCOL_SERIAL_NUMBER_SIZE.
	 */
	public static final byte[] ERROR_MESSAGE = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * 报文头部的帧头定义
	 */
	public static final byte[] REPLY_HEADER = { 0x02, 0x01 };

	/**
	 * 报文末尾的CR、LF
	 */
	public static final byte[] REPLY_ENDER = { 0x0D, 0x0A };

}
