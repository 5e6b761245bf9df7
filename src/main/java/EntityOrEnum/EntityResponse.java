package EntityOrEnum;

import java.util.ArrayList;

/**
 * 解析后的响应
 *
 * @param <T1> result 类型
 * @param <T2> listData 元素类型
 */
public class EntityResponse<T1, T2> {
	/**
	 * 连接是否成功
	 */
	public boolean connectSuccess;

	/**
	 * 接口是否返回成功
	 */
	public boolean success;

	/**
	 * result and listData stay null until they are filled.
	 */
	public T1 result;

	public ArrayList<T2> listData;

	public String errorCode;

	public String errorInfo;
}
