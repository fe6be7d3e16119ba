/*
 * Group view for items supplied by an external plugin; when an item is marked as read, it notifies
 * the plugin with a broadcast. The receiver class name given at construction is split at its last
 * dot. The part before the dot is used as the package, and the full name as the class, of a
 * ComponentName, and the intent carries the item id. If the receiver name is null, or has no dot,
 * no broadcast is sent.
 */
package com.larvalabs.slidescreen.groupview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.ExternalInfo;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.Util;

public class ExternalGroupView extends GroupView<ExternalInfo> {

    /**
     * May be null, in which case markAsReadHandler only returns.
     */
    String receiverClassName;

    public ExternalGroupView(Context context, Database database, String typeID, String displayName, int menuIconID,
                             Drawable itemIcon, boolean wantUnreadCount, boolean updateAfterIntents,
                             String lockedSettingGroupName, boolean defaultTopSegment, String receiverClassName,
                             Intent... viewIntents) {
        super(context, database, typeID, displayName, menuIconID, itemIcon, wantUnreadCount, updateAfterIntents, lockedSettingGroupName, defaultTopSegment, viewIntents);
        this.receiverClassName = receiverClassName;
    }


    @Override
    public void markAsReadHandler(ExternalInfo item) {
        if (receiverClassName != null) {
            Util.debug("Attempting to notify receiver " + receiverClassName + " that " + item.id + " has been read.");
            // Everything before the last dot is taken as the package, so a.b.Receiver gives
            // package a.b and class a.b.Receiver.
            int pos = this.receiverClassName.lastIndexOf(".");
            if (pos > -1) {
                Intent intent = new Intent(Constants.INTENT_ACTION_PLUGIN_MARK_READ);
                intent.putExtra(Constants.EXTRA_MARK_READ_ID, item.id);
                // Setting a component makes the broadcast explicit, so only that one receiver gets
                // it.
                intent.setComponent(new ComponentName(receiverClassName.substring(0,pos), this.receiverClassName));
                Util.debug("Sending mark read intent: " + intent);
                getContext().sendBroadcast(intent);
            } else {
                Util.debug("Couldn't parse receiver class name, not notifying of read item.");
            }
        }
    }

}
