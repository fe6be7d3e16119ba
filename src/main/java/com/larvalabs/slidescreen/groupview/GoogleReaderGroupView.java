package com.larvalabs.slidescreen.groupview;

import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.Util;

public class GoogleReaderGroupView extends GroupView<GoogleReaderInfo> {

    public GoogleReaderGroupView(final Context context, final Database database, Class infoClass,
                                 final String displayName, final int menuIconID, final int itemIconID,
                                 final boolean wantUnreadCount, boolean newDataAfterIntents,
                                 final Intent itemTapIntent, String lockedSettingGroupName) {
        // The info class name becomes the type ID, and the single tap intent is wrapped as the only
        // view intent.
        super(context, database, infoClass.getName(), displayName, menuIconID, itemIconID, wantUnreadCount, newDataAfterIntents, lockedSettingGroupName, false, new Intent[]{itemTapIntent});

    }


    @Override
    public void markAsReadHandler(GoogleReaderInfo item) {
        // The item is flagged read and saved only when the mark-on-service preference is set;
        // otherwise it is left unchanged.
        if (GoogleReaderService.isMarkOnServicePreferenceSet(getContext())) {
            item.read = true;
            saveDataAndTriggerUpdate(item);
        }
        else {
            Util.debug(Constants.TAG_BASE, "Not marking item as read on service because preference is false.");
        }
    }

    /**
     * Order matters: the changed item is stored, flagged as pending on the service, then an update
     * is requested for this type and item id once those writes are done.
     */
    private void saveDataAndTriggerUpdate(GoogleReaderInfo item) {
        database.postUpdateData(item);
        database.markUpdatePendingOnService(item);
        database.requestUpdateOfGroupAfterWrites(getContext(), item.getTypeID(), true, item.id);
    }
}
