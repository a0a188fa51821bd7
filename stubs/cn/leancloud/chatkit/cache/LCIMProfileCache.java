// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.cache): the profiles fetched from the app's
// profile provider (on a background thread), kept in memory; answers come on the main thread.
package cn.leancloud.chatkit.cache;

import android.os.Handler;
import android.os.Looper;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LCIMProfileCache {
    public interface ProfileCallback {
        /** user is null when the provider knows no such id */
        void done(LCChatKitUser user);
    }

    private static final LCIMProfileCache instance = new LCIMProfileCache();
    private final Map<String, LCChatKitUser> users = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LCIM-profiles");
            t.setDaemon(true);
            return t;
        }
    });

    public static LCIMProfileCache getInstance() {
        return instance;
    }

    public void reset() {
        users.clear();
    }

    public void getCachedUser(final String userId, final ProfileCallback callback) {
        LCChatKitUser cached = userId == null ? null : users.get(userId);
        final LCChatProfileProvider provider = LCChatKit.getInstance().getProfileProvider();
        if (cached != null || userId == null || provider == null) {
            callback.done(cached);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final LCChatKitUser[] found = new LCChatKitUser[1];
                try {
                    provider.fetchProfiles(Collections.singletonList(userId), new LCChatProfilesCallBack() {
                        @Override
                        public void done(List<LCChatKitUser> userList, Exception exception) {
                            if (userList != null && !userList.isEmpty() && userList.get(0) != null) {
                                found[0] = userList.get(0);
                                users.put(userId, found[0]);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    // unknown user: answered with null
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(found[0]);
                    }
                });
            }
        });
    }
}
