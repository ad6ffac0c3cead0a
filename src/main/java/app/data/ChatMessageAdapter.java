package app.data;

import com.raizlabs.android.dbflow.config.FlowManager;

import app.model.MessageKind;
import app.model.Perspective;

/**
 * Maps ChatMessage to its table with an autoincrement _id held in messageId. speaker and mediaType
 * are enums stored as INTEGER through converters this adapter owns.
 */
public final class ChatMessageAdapter extends yb.f_2<ChatMessage> {

    public static final ub.b_2<Integer> idProperty = new ub.b_2(ChatMessage.class, "_id");

    public static final ub.b_2<String> usernameProperty = new ub.b_2(ChatMessage.class, "Username");

    public static final ub.b_2<String> textProperty = new ub.b_2(ChatMessage.class, "Text");

    public static final ub.b_2<Long> timeProperty = new ub.b_2(ChatMessage.class, "Time");

    /**
     * The converters are instance fields, so each property reaches them through the adapter for
     * the table class.
     */
    public static final ub.c_2<Integer,Perspective> speakerProperty = new ub.c_2<Integer,Perspective>(ChatMessage.class, "Speaker", true,
    new ub.c_2.a_2(){

        @Override
        public pb.h_2 a(Class<?> table) {
            ChatMessageAdapter adapter = (ChatMessageAdapter)FlowManager.e(table);
            return adapter.speakerConverter;
        }
    });

    public static final ub.b_2<String> statusProperty = new ub.b_2(ChatMessage.class, "Status");

    public static final ub.c_2<Integer,MessageKind> mediaTypeProperty = new ub.c_2<Integer,MessageKind>(ChatMessage.class, "MediaType", true,
    new ub.c_2.a_2(){

        @Override
        public pb.h_2 a(Class<?> table) {
            ChatMessageAdapter adapter = (ChatMessageAdapter)FlowManager.e(table);
            return adapter.mediaTypeConverter;
        }
    });

    public static final ub.b_2<Integer> reactionProperty = new ub.b_2(ChatMessage.class, "Reaction");

    public static final ub.a_2[] allProperties = { idProperty,usernameProperty,textProperty,timeProperty,speakerProperty,statusProperty,mediaTypeProperty,reactionProperty};

    private final Perspective.PerspectiveConverter speakerConverter;

    private final MessageKind.MessageKindConverter mediaTypeConverter;

    public ChatMessageAdapter(com.raizlabs.android.dbflow.config.c_2 databaseDefinition) {
        super(databaseDefinition);
        speakerConverter = new Perspective.PerspectiveConverter();

        mediaTypeConverter = new MessageKind.MessageKindConverter();
    }

    @Override
    public final void a(zb.g_2 statement, ChatMessage model, int start) {
        statement.d(start + 1, model.username);
        statement.d(start + 2, model.text);
        statement.h(start + 3, model.time);

        Perspective speaker = model.speaker;
        // Null enum fields bind NULL and never reach the converter.
        statement.e(start + 4, (speaker!= null ) ? speakerConverter.a(speaker):null);
        statement.d(start + 5, model.status);

        MessageKind mediaType = model.mediaType;
        statement.e(start + 6, (mediaType!= null ) ? mediaTypeConverter.a(mediaType):null);
        statement.h(start + 7, model.reaction);
    }

    @Override
    public final void s(zb.g_2 statement, ChatMessage model) {
        statement.h(1, model.messageId);
        a(statement, model, 1);
    }

    @Override
    public final void b(zb.g_2 statement, ChatMessage model) {
        statement.h(1, model.messageId);
        statement.d(2, model.username);
        statement.d(3, model.text);
        statement.h(4, model.time);

        Perspective speaker = model.speaker;
        statement.e(5, (speaker!= null ) ? speakerConverter.a(speaker):null);
        statement.d(6, model.status);

        MessageKind mediaType = model.mediaType;
        statement.e(7, (mediaType!= null ) ? mediaTypeConverter.a(mediaType):null);
        statement.h(8, model.reaction);
        statement.h(9, model.messageId);
    }

    @Override
    public final boolean f(ChatMessage model, zb.i_2 databaseWrapper) {
        // An id of zero or less means never inserted, so the query is skipped and the model counts
        // as absent.
        return model.messageId > 0 && tb.o_2.d().b(ChatMessage.class).u(k(model)).g(databaseWrapper);
    }

    @Override
    public final Number v(ChatMessage model) {
        return model.messageId;
    }

    @Override
    public final tb.l_2 k(ChatMessage model) {
        tb.l_2 conditions = tb.l_2.x();
        // Rows match on _id alone.
        conditions.u(idProperty.b(model.messageId));
        return conditions;
    }

    @Override
    public final void n(zb.j_2 cursor, ChatMessage model) {
        model.messageId = cursor.e("_id");
        model.username = cursor.m("Username");
        model.text = cursor.m("Text");
        model.time = cursor.h("Time");

        int index_speaker = cursor.getColumnIndex("Speaker");
        // A missing or NULL Speaker column passes null to the converter rather than using the
        // constructor's Self default. What the model gets is up to the converter. MediaType below
        // works the same way.
        if(index_speaker != -1 && !cursor.isNull(index_speaker)) {
            model.speaker = speakerConverter.c(cursor.getInt(index_speaker));
        } else {
            model.speaker = speakerConverter.c(null);
        }

        model.status = cursor.m("Status");

        int index_mediaType = cursor.getColumnIndex("MediaType");
        if(index_mediaType != -1 && !cursor.isNull(index_mediaType)) {
            model.mediaType = mediaTypeConverter.c(cursor.getInt(index_mediaType));
        } else {
            model.mediaType = mediaTypeConverter.c(null);
        }

        model.reaction = cursor.e("Reaction");
    }

    @Override
    public final ChatMessage q() {
        return new ChatMessage();
    }

    @Override
    public final void L(ChatMessage model, Number newRowId) {
        model.messageId = newRowId.intValue();
    }

    @Override
    public final Class<ChatMessage> h() {
        return ChatMessage.class;
    }

    @Override
    public final String B() {
        return "INSERT INTO `ChatMessage`(`Username`,`Text`,`Time`,`Speaker`,`Status`,`MediaType`,`Reaction`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String F() {
        return "UPDATE `ChatMessage` SET `_id`=?,`Username`=?,`Text`=?,`Time`=?,`Speaker`=?,`Status`=?,`MediaType`=?,`Reaction`=? WHERE `_id`=?";
    }

    @Override
    public final String c() {
        return "`ChatMessage`";
    }

    @Override
    public final String x() {
        return "INSERT INTO `ChatMessage`(`_id`,`Username`,`Text`,`Time`,`Speaker`,`Status`,`MediaType`,`Reaction`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String y() {
        return "CREATE TABLE IF NOT EXISTS `ChatMessage`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `Speaker` INTEGER, `Status` TEXT, `MediaType` INTEGER, `Reaction` INTEGER)";
    }

    @Override
    public final xb.b_2<ChatMessage> t() {
        return new xb.a_2<>();
    }
}
