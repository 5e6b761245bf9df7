package com.brameto.server.commands.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.database.DbOperator;

/**
 * Stores the number of packet-on records of the minute that ends at the given time, e.g.
 * "2000-01-01 10:15:00" counts the records from 10:14:00 up to 10:15:00, as one
 * tt_yunda_packet_on_count row.
 */
public class CountPacketOnCmd implements ICommand {

	public static final String NAME = "CountPacketOn";

	private final String countTime;

	/**
	 * countTime fills all three parameters. The minute includes its start and excludes its end, so
	 * a record at exactly 10:15:00 counts toward 10:16:00.
	 */
	private final String sql = "insert into tt_yunda_packet_on_count(countTime,packetOnNum)"
			+ " select ?,count(*) from tt_yunda_packet_on where recordDate >= SUBDATE(?, INTERVAL 1 MINUTE) and recordDate < ?;";

	public CountPacketOnCmd(String countTime) {
		this.countTime = countTime;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Boolean run(Object object) {
		Boolean ret = false;
		if (!(object instanceof DbOperator))
			return ret;
		try {
			DbOperator dbOperator = (DbOperator) object;
			dbOperator.prepareStatement(sql);
			dbOperator.setString(1, countTime);
			dbOperator.setString(2, countTime);
			dbOperator.setString(3, countTime);

			int exeRet = dbOperator.executeUpdate();
			// count(*) yields a row even when no record matches, so a quiet minute still stores 0
			// and returns true.
			if (exeRet <= 0) {
				ret = false;
			} else {
				ret = true;
			}
		} catch (Exception ex) {
			// Any exception, SQL or otherwise, only yields false.
			ret = false;
		}
		return ret;
	}
}
