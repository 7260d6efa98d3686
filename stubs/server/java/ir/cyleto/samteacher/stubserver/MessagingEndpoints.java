/*
 * Stand-in for the school server's messaging calls: chat previews, conversations and channels (read,
 * send, delete), channel create/edit, the chat attachment upload (stored under pic01/channel/), finishing
 * an online homework and the teacher's new picture (stored as pic01/users/<teacherID>.jpg).
 * Tables: messages (channelID 0 = private), channels (author = teacher id), channelMembers (class ids).
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class MessagingEndpoints {
    private static final String STUDENT_PAKAGE = "ir.cyleto.samstudent";

    static void register(SchoolServer s) {
        // ?i1=<channel id>&i2=0 or ?i1=<teacher id>&i2=<partner> -> {"last": text|null, "unreads": n}
        s.route("GET", "/api99/public/chatbrief.php", r -> {
            String i1 = r.q("i1", ""), i2 = r.q("i2", "");
            List<JsonObject> ms = conversation(s, i1, i2);
            int unreads = 0;
            if (!i2.equals("0"))
                for (JsonObject m : ms) if (str(m, "sender").equals(i2) && num(m, "statuse") == 0) unreads++;
            return obj("last", ms.isEmpty() ? null : str(ms.get(ms.size() - 1), "message"), "unreads", unreads);
        });

        // same parameters -> {"messages":[..], "members":[{member}]} (channel) or
        // {"messages":[..], "lastLogin": S|null} (private; the partner's messages become seen)
        s.route("GET", "/api99/public/message.php", r -> {
            String i1 = r.q("i1", ""), i2 = r.q("i2", "");
            boolean channel = i2.equals("0");
            JsonArray out = new JsonArray();
            List<JsonObject> ms = conversation(s, i1, i2);
            for (JsonObject m : ms) {
                JsonObject o = obj("id", num(m, "id"), "sendDate", appDateTime(str(m, "sendDate")), "message", str(m, "message"),
                        "fileType", str(m, "fileType"), "file", str(m, "file"));
                if (!channel) {
                    o.addProperty("statuse", num(m, "statuse"));
                    o.addProperty("sender", str(m, "sender"));
                }
                out.add(o);
            }
            if (channel) {
                JsonArray members = new JsonArray();
                for (JsonObject c : s.where("channelMembers", "channelID", i1)) members.add(obj("member", num(c, "member")));
                return obj("messages", out, "members", members);
            }
            for (JsonObject m : ms) if (str(m, "sender").equals(i2)) m.addProperty("statuse", 1);
            JsonObject st = s.one("students", "userName", i2);
            return obj("messages", out, "lastLogin", st == null || !st.has("lastLogin") ? null : st.get("lastLogin"));
        });

        // Message.toParams() -> {"id": n}, 0 = not stored; a push goes to the receiver (or the channel's students)
        s.route("POST", "/api99/public/post/message", r -> {
            JsonObject b = r.obj();
            boolean channel = str(b, "receiver").equals("0");
            if (channel ? s.byId("channels", str(b, "sender")) == null : str(b, "receiver").isEmpty()) return obj("id", 0);
            JsonObject row = s.insert("messages", obj("channelID", channel ? num(b, "sender") : 0, "sender", str(b, "sender"),
                    "receiver", str(b, "receiver"), "title", str(b, "title"), "message", str(b, "message"),
                    "file", str(b, "filename"), "fileType", str(b, "fileType").isEmpty() ? "text" : str(b, "fileType"),
                    "sendDate", now(), "statuse", 0));
            if (channel) {
                for (JsonObject c : s.where("channelMembers", "channelID", str(b, "sender")))
                    for (JsonObject st : s.where("students", "classroomID", str(c, "member")))
                        push(str(st, "device"), str(b, "title"), str(b, "message"));
            } else {
                push(str(b, "device"), str(b, "title"), str(b, "message"));
            }
            return obj("id", num(row, "id"));
        });

        // ?c=<1 channel|0 private>&i=<message id>&u=<teacher id>: the teacher's own message or channel's
        s.route("GET", "/api99/public/deletemessage.php", r -> {
            String u = r.q("u", "");
            boolean channel = r.q("c", "0").equals("1");
            int n = s.delete("messages", m -> same(m.get("id"), r.q("i")) && (channel
                    ? s.one("channels", "id", str(m, "channelID"), "author", u) != null
                    : num(m, "channelID") == 0 && (str(m, "sender").equals(u) || str(m, "receiver").equals(u))));
            return obj("deleted", n);
        });

        // ?c=1&i=<channel id> deletes the channel with its members and messages;
        // ?c=0&i=<teacher id>&p=<partner> deletes the conversation
        s.route("GET", "/api99/public/deletechat.php", r -> {
            String i = r.q("i", ""), p = r.q("p", "");
            if (r.q("c", "0").equals("1")) {
                s.delete("channelMembers", c -> same(c.get("channelID"), i));
                s.delete("messages", m -> same(m.get("channelID"), i));
                return obj("deleted", s.delete("channels", c -> same(c.get("id"), i)));
            }
            return obj("deleted", s.delete("messages", m -> num(m, "channelID") == 0
                    && (str(m, "sender").equals(i) && str(m, "receiver").equals(p) || str(m, "sender").equals(p) && str(m, "receiver").equals(i))));
        });

        // {"id": 0 new | channel id, "chName", "authorFirstName": teacher id, "clid": "3-7-"} -> {"id": n}
        s.route("POST", "/api99/public/post/channel.php", r -> {
            JsonObject b = r.obj();
            JsonObject ch = num(b, "id") > 0 ? s.byId("channels", num(b, "id")) : null;
            if (num(b, "id") > 0 && ch == null) return obj("id", 0);
            if (ch == null) ch = s.insert("channels", obj("chName", "", "author", str(b, "authorFirstName"), "pakage", STUDENT_PAKAGE));
            ch.addProperty("chName", str(b, "chName"));
            int id = num(ch, "id");
            s.delete("channelMembers", c -> num(c, "channelID") == id);
            for (String cl : str(b, "clid").split("-"))
                if (!cl.trim().isEmpty()) s.table("channelMembers").add(obj("channelID", id, "member", Integer.parseInt(cl.trim())));
            return obj("id", id);
        });

        // multipart part "file" -> stored as pic01/channel/<filename>
        s.route("POST", "/api99/public/retuploadfile.php", r -> {
            Part f = r.part("file");
            if (f == null || f.filename == null || f.filename.isEmpty()) return Reply.status(400, obj("error", "no file"));
            s.saveFile("channel", f.filename, f.bytes);
            return obj("file", f.filename, "size", f.bytes.length);
        });

        // message id -> {"result": the message's new fileType}; "" when it is no open online homework
        s.route("GET", "/api99/teachers/finishonlinehm/{id}", r -> {
            JsonObject m = s.byId("messages", r.p("id"));
            if (m == null || !str(m, "fileType").equals("hm")) return obj("result", "");
            m.addProperty("fileType", str(m, "file").isEmpty() ? "text" : "image");
            return obj("result", str(m, "fileType"));
        });

        // {"file": base64 JPEG, "teacherID"} -> pic01/users/<teacherID>.jpg
        s.route("POST", "/api99/teachers/post/changeavatar.php", r -> {
            JsonObject b = r.obj();
            if (s.one("teachers", "userName", str(b, "teacherID")) == null) return Reply.status(404, obj("error", "no teacher"));
            s.saveFile("users", str(b, "teacherID") + ".jpg", Base64.getMimeDecoder().decode(str(b, "file")));
            return obj("result", 1);
        });
    }

    /** The messages of a channel (i2 = "0", i1 = channel id) or between i1 and i2, oldest first. */
    static List<JsonObject> conversation(SchoolServer s, String i1, String i2) {
        List<JsonObject> ms = i2.equals("0") ? s.where("messages", "channelID", i1)
                : s.find("messages", m -> num(m, "channelID") == 0 && (str(m, "sender").equals(i1) && str(m, "receiver").equals(i2)
                || str(m, "sender").equals(i2) && str(m, "receiver").equals(i1)));
        return sorted(new ArrayList<>(ms), Comparator.comparing((JsonObject m) -> appDateTime(str(m, "sendDate"))).thenComparingInt(m -> num(m, "id")));
    }
}
