/*
 * Checked exception that carries, alongside its message, the name of a settings group that the
 * catcher reads back through getSettingsGroupName.
 */
package com.larvalabs.slidescreen.exception;

public class NeedSettingException extends Exception {

    private String settingsGroupName;

    public NeedSettingException(String detailMessage, String settingsGroupName) {
        super(detailMessage);
        this.settingsGroupName = settingsGroupName;
    }

    public String getSettingsGroupName() {
        return this.settingsGroupName;
    }
}
