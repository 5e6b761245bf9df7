/*
 * Generic outcome holder; ListData is a raw ArrayList, so its element types go unchecked.
 */
package EntityOrEnum;

import java.util.ArrayList;

/**
 * 执行结果
 */
public class EntityResult {
	public boolean Success;

	public Object Data;

	public ArrayList ListData;

	public String ErrorCode;

	public String ErrorMessage;
}
