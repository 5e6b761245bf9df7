/*
 * Handles a complement reply for one parcel. It rebuilds the slots list from the pipe-separated
 * slotsContent and falls back to the no-info trash slots when nothing resolves. It records the
 * chosen mode and result on the SortInfo and sends the slots to the PLC when there are any. Then
 * it timestamps the record and persists it through a YundaComplement command. Any exception, such
 * as a missing slotsContent key, is logged and leaves the record unsaved.
 */
package com.brameto.server.controllers.yunda;

import com.brameto.common.command.ICommand;
import com.brameto.common.command.SQLCommandExecutor;
import com.brameto.common.log.Log4jLogger;
import com.brameto.common.log.LogTask;
import com.brameto.common.log.LoggerExecutor;
import com.brameto.server.commands.CommandCreator;
import com.brameto.server.components.SlotManager;
import com.brameto.server.components.SorterProtocolCreator;
import com.brameto.server.components.data.SortInfo;
import com.brameto.server.controllers.IComplementController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class YundaComplementController implements IComplementController {

    private static final Logger logger = Logger.getLogger(YundaComplementController.class);


    @Override
    public void onComplementMessage(SortInfo sortInfo) {
        //补码消息
        try {
            JSONObject dataObj = sortInfo.getDataObj();
            String slotsContent = dataObj.getString("slotsContent");
            // Cleared first because handlerSlotsContent only appends.
            sortInfo.getSlotsList().clear();

            if (!slotsContent.equals("")) {

                // split takes a regex, so the pipe is escaped; "12|34" gives ["12", "34"].
                String[] slotMessage = slotsContent.split("\\|");
                sortInfo.setComplementResult("success");

                YundaCommonParams.getInstance().handlerSlotsContent(sortInfo, slotMessage);
            }else{
                sortInfo.setComplementResult("failed");
            }

            // An empty list covers both an empty slotsContent and entries that resolved to no
            // slot, so a "success" set above is overwritten with "noslot" here.
            if (sortInfo.getSlotsList().size() == 0) {

                sortInfo.setComplementResult("noslot");
                dataObj.put(YundaCommonParams.SORT_MODE_NAME, YundaCommonParams.SORT_TRASH_NORMAL);

                String[] trashNoInfo = SlotManager.getInstance().getNoInfoTrashSlots()
                        .toArray(new String[SlotManager.getInstance().getNoInfoTrashSlots().size()]);

                // The trash slots pass through the same resolver, so they are also capped at 30
                // and may resolve to nothing.
                YundaCommonParams.getInstance().handlerSlotsContent(sortInfo, trashNoInfo);
            } else {

                dataObj.put(YundaCommonParams.SORT_MODE_NAME, YundaCommonParams.SORT_MODE_COMPLEMENT);
            }

            // Checked again because the trash fallback can also leave the list empty; then no
            // frame is sent, but the record is still stored below.
            if(sortInfo.getSlotsList().size() != 0){
                sendComplementToPLC(sortInfo);
            }

            sortInfo.setTimeComplement(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            restoreYundaComplementInfo(sortInfo);
        } catch (Exception ex) {

            LoggerExecutor.getInstance().execute(
                    new LogTask(new Log4jLogger(logger), "Handle Yunda Complement Message In Yunda Handler Error -- Exception : "
                            + ex, LogTask.ERROR));
        }

    }

    private void restoreYundaComplementInfo(SortInfo sortInfo){


        ICommand command = CommandCreator.getInstance().createCommand("YundaComplement", sortInfo);
        SQLCommandExecutor.getInstance().executeCmd(command);
    }

    private void sendComplementToPLC(SortInfo sortInfo){

        byte[] replyBuffer = SorterProtocolCreator.getInstance().createSortInfoWithCarID(sortInfo);

        YundaCommonParams.getInstance().sendToPlcChannels(replyBuffer, sortInfo.getPlatId());
    }
}
