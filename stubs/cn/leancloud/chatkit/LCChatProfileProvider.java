// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit): the app's source of user names and pictures.
// ChatKit calls it off the main thread.
package cn.leancloud.chatkit;

import java.util.List;

public interface LCChatProfileProvider {
    void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack);
}
