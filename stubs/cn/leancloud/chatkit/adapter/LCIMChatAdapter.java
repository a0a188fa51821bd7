// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.adapter), with this project's additions: the
// messages of the chat list. A CustomMessage whose attrs hold documentObjectId is shown with
// LCIMChatItemHealthRecordHolder, one holding memberObjectId with LCIMChatItemHealthInfoTableHolder,
// anything else as text; isLeft when another member sent it.
package cn.leancloud.chatkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.viewholder.LCIMChatItemTextHolder;
import cn.leancloud.chatkit.viewholder.LCIMCommonViewHolder;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.ralnolio.message_type.CustomMessage;
import com.ralnolio.viewholder.LCIMChatItemHealthInfoTableHolder;
import com.ralnolio.viewholder.LCIMChatItemHealthRecordHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LCIMChatAdapter extends RecyclerView.Adapter<LCIMCommonViewHolder> {
    private static final int TEXT = 0, HEALTH_RECORD = 2, HEALTH_INFO_TABLE = 4;
    private final List<AVIMMessage> messages = new ArrayList<>();

    public List<AVIMMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<AVIMMessage> list) {
        messages.clear();
        for (AVIMMessage m : list) if (!contains(m)) messages.add(m);
        notifyDataSetChanged();
    }

    /** Adds a message unless it is already listed. */
    public void addMessage(AVIMMessage message) {
        if (contains(message)) return;
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    private boolean contains(AVIMMessage message) {
        if (message.getMessageId() == null) return messages.contains(message);
        for (AVIMMessage m : messages) if (message.getMessageId().equals(m.getMessageId())) return true;
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        AVIMMessage m = messages.get(position);
        int side = m.getFrom() != null && m.getFrom().equals(LCChatKit.getInstance().getCurrentUserId()) ? 1 : 0;
        if (m instanceof CustomMessage) {
            Map<String, Object> attrs = ((CustomMessage) m).getAttrs();
            if (attrs != null && attrs.containsKey("documentObjectId")) return HEALTH_RECORD + side;
            if (attrs != null && attrs.containsKey("memberObjectId")) return HEALTH_INFO_TABLE + side;
        }
        return TEXT + side;
    }

    @Override
    public LCIMCommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isLeft = viewType % 2 == 0;
        switch (viewType - viewType % 2) {
            case HEALTH_RECORD:
                return new LCIMChatItemHealthRecordHolder(parent.getContext(), parent, isLeft);
            case HEALTH_INFO_TABLE:
                return new LCIMChatItemHealthInfoTableHolder(parent.getContext(), parent, isLeft);
            default:
                return new LCIMChatItemTextHolder(parent.getContext(), parent, isLeft);
        }
    }

    @Override
    public void onBindViewHolder(LCIMCommonViewHolder holder, int position) {
        holder.bindData(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
