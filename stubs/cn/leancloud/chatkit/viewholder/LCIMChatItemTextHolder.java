// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.viewholder): a chat row built in code with the
// sender's name (from the profile provider) and the message text; other members' messages on the
// left, the signed-in user's on the right.
package cn.leancloud.chatkit.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.cache.LCIMProfileCache;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.ralnolio.message_type.CustomMessage;

public class LCIMChatItemTextHolder extends LCIMCommonViewHolder {
    public final TextView nameView;
    public final TextView contentView;

    public LCIMChatItemTextHolder(Context context, ViewGroup root, boolean isLeft) {
        super(row(context, isLeft));
        LinearLayout row = (LinearLayout) itemView;
        nameView = (TextView) row.getChildAt(0);
        contentView = (TextView) row.getChildAt(1);
    }

    private static LinearLayout row(Context context, boolean isLeft) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(isLeft ? Gravity.START : Gravity.END);
        row.setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context);
        name.setTextSize(12);
        name.setTextColor(Color.GRAY);
        row.addView(name);
        TextView content = new TextView(context);
        content.setTextSize(16);
        content.setTextColor(Color.BLACK);
        content.setBackgroundColor(isLeft ? Color.WHITE : Color.parseColor("#A0E75A"));
        content.setPadding((int) (10 * dp), (int) (8 * dp), (int) (10 * dp), (int) (8 * dp));
        row.addView(content);
        return row;
    }

    @Override
    public void bindData(Object o) {
        AVIMMessage message = (AVIMMessage) o;
        contentView.setText(textOf(message));
        final String from = message.getFrom();
        nameView.setText(from);
        nameView.setTag(from);
        LCIMProfileCache.getInstance().getCachedUser(from, new LCIMProfileCache.ProfileCallback() {
            @Override
            public void done(LCChatKitUser user) {
                if (user != null && user.getName() != null && from.equals(nameView.getTag())) nameView.setText(user.getName());
            }
        });
    }

    static String textOf(AVIMMessage message) {
        if (message instanceof AVIMTextMessage) return ((AVIMTextMessage) message).getText();
        if (message instanceof CustomMessage) return ((CustomMessage) message).getText();
        if (message instanceof AVIMTypedMessage) {
            int type = ((AVIMTypedMessage) message).getMessageType();
            return type == -2 ? "[图片]" : type == -3 ? "[音频]" : "[消息]";
        }
        return message.getContent();
    }
}
