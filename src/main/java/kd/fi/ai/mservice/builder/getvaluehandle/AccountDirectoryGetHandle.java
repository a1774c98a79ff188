package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The account of a template entry chosen by condition: the account of the first condition that
 * holds on the row, or null when none does.
 */
public class AccountDirectoryGetHandle extends AsstLongDirectoryGetHandle {

    public AccountDirectoryGetHandle(ISingleTaskContext taskContext, VchTplEntry entry) {
        super(taskContext, entry.getAcctDirectory(), ResManager.loadKDString("科目", "AccountDirectoryGetHandle_0", "fi-ai-mservice"));
    }
}
