/*
 * One shared instance turns a name into a new ICommand. The runtime type of param must match the
 * cast in the chosen case, or a ClassCastException leaves this method. Eight names take a
 * SortInfo. The two slot-pack names take a FactualSlotInfo and also pass the name on. Three names
 * take a String, and QueryRegCode ignores param.
 */
package com.brameto.server.commands;

import com.brameto.common.command.ICommand;
import com.brameto.server.commands.yunda.CountPacketOnCmd;
import com.brameto.server.commands.yunda.QueryRegCodeCmd;
import com.brameto.server.commands.yunda.QuerySortResultCmd;
import com.brameto.server.commands.yunda.RenewRegCodeCmd;
import com.brameto.server.commands.yunda.UpdateFlagCmd;
import com.brameto.server.commands.yunda.YundaComplementCmd;
import com.brameto.server.commands.yunda.YundaDeleteSortDataCmd;
import com.brameto.server.commands.yunda.YundaPacketOffCmd;
import com.brameto.server.commands.yunda.YundaPacketOffWeekCmd;
import com.brameto.server.commands.yunda.YundaPacketOnCmd;
import com.brameto.server.commands.yunda.YundaPacketOnInterceptCmd;
import com.brameto.server.commands.yunda.YundaScannedCmd;
import com.brameto.server.commands.yunda.YundaSlotPackCmd;
import com.brameto.server.components.data.FactualSlotInfo;
import com.brameto.server.components.data.SortInfo;

/**
 * Builds the database command of the given name around its parameter: a SortInfo, a
 * FactualSlotInfo or a text, as each command takes it. An unknown name gives null, which
 * SQLCommandExecutor runs as a failed command.
 */
public class CommandCreator {

	/**
	 * The holder class is initialized on the first getInstance call, and class initialization
	 * creates the instance once even when several threads call at the same time.
	 */
	private static class CommandCreatorHolder {
		private static final CommandCreator INSTANCE = new CommandCreator();
	}

	public static CommandCreator getInstance() {
		return CommandCreatorHolder.INSTANCE;
	}

	private CommandCreator() {
	}

	public ICommand createCommand(String name, Object param) {
		ICommand command = null;
		// A switch on a String throws NullPointerException for a null name, so only non-null names
		// reach the default case and its null result.
		switch (name) {
		case YundaScannedCmd.NAME:
			command = new YundaScannedCmd((SortInfo) param);
			break;
		case YundaPacketOnCmd.NAME:
			command = new YundaPacketOnCmd((SortInfo) param);
			break;
		case YundaPacketOffCmd.NAME:
			command = new YundaPacketOffCmd((SortInfo) param);
			break;
		case YundaPacketOffWeekCmd.NAME:
			command = new YundaPacketOffWeekCmd((SortInfo) param);
			break;
		case YundaComplementCmd.NAME:
			command = new YundaComplementCmd((SortInfo) param);
			break;
		case YundaPacketOnInterceptCmd.NAME:
			command = new YundaPacketOnInterceptCmd((SortInfo) param);
			break;
		case QuerySortResultCmd.NAME:
			command = new QuerySortResultCmd((SortInfo) param);
			break;
		case UpdateFlagCmd.NAME:
			command = new UpdateFlagCmd((SortInfo) param);
			break;
		case YundaSlotPackCmd.BIND_NAME:
		// Both labels fall through to one constructor call that receives the matched name, so one
		// class serves both names.
		case YundaSlotPackCmd.NAME:
			command = new YundaSlotPackCmd(name, (FactualSlotInfo) param);
			break;
		case CountPacketOnCmd.NAME:
			// A null param passes these String casts, since casting null never throws.
			command = new CountPacketOnCmd((String) param);
			break;
		case YundaDeleteSortDataCmd.NAME:
			command = new YundaDeleteSortDataCmd((String) param);
			break;
		case RenewRegCodeCmd.NAME:
			command = new RenewRegCodeCmd((String) param);
			break;
		case QueryRegCodeCmd.NAME:
			// param is not read here: any value, null included, gives the same command.
			command = new QueryRegCodeCmd();
			break;
		default:
			break;
		}
		return command;
	}
}
