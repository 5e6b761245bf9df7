package EntityOrEnum.Log;

import com.google.gson.Gson;

/**
 * 一条日志：日志Code、模块、函数、日志内容、异常及自定义字段
 */
public class EntityLogMsg {
	/**
	 * 日志行中各字段的分隔符
	 */
	private static final String SEPARATOR = "\u0001";

	public String logCode;

	public String module;

	public String function;

	public String content;

	public String exception;

	/**
	 * 线程号
	 */
	public String udf1 = "";

	/**
	 * SDK 版本
	 */
	public String udf2 = "";

	public static EntityLogMsg CreateLogMsg(String logCode, EntityLog entityLog, String module, String function) {
		return CreateLogMsg(logCode, entityLog, module, function, null);
	}

	/**
	 * @param udfs 依次填入 udf1、udf2
	 */
	public static EntityLogMsg CreateLogMsg(String logCode, EntityLog entityLog, String module, String function, Exception e, String... udfs) {
		EntityLogMsg entityLogMsg = new EntityLogMsg();
		entityLogMsg.logCode = logCode;
		entityLogMsg.module = module;
		entityLogMsg.function = function;
		entityLogMsg.content = entityLog == null ? "" : new Gson().toJson(entityLog);
		entityLogMsg.exception = e == null ? "" : e.toString();
		if (udfs.length > 0)
			entityLogMsg.udf1 = udfs[0];
		if (udfs.length > 1)
			entityLogMsg.udf2 = udfs[1];
		return entityLogMsg;
	}

	/**
	 * 日志行：各字段前置分隔符，跟在日志级别之后
	 */
	@Override
	public String toString() {
		return SEPARATOR + logCode + SEPARATOR + module + SEPARATOR + function + SEPARATOR + content
				+ SEPARATOR + exception + SEPARATOR + udf1 + SEPARATOR + udf2;
	}
}
