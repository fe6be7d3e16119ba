/*
 * Callbacks that let the update service reload groups, set up ads, send analytics and show loading
 * state.
 */
package com.larvalabs.slidescreen;

public interface GroupUpdateServiceListener {
    public void reloadAllGroupsFromDatabase();

    public void reloadGroupFromDatabase(String groupId);

    public void initializeAds(MedialetsAds medialetsAds);
    
    public void dispatchAnalytics();

    public void setGroupLoadingIndicator(String id, boolean loading);
}
