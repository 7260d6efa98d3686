/*
 * Stand-in for the school server's home-screen call teachers/schudule.php (timetable, score lists, news,
 * chat partners, unread count, channels), plus shared row builders other groups reuse.
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class HomeEndpoints {

    static void register(SchoolServer s) {
        // ?t_id=<teacher id>
        s.route("GET", "/api99/teachers/schudule.php", r -> {
            String te = r.q("t_id", "");
            List<JsonObject> mine = sorted(s.where("schedule", "teacherID", te),
                    Comparator.comparingInt((JsonObject o) -> num(o, "dayNum")).thenComparingInt(o -> num(o, "timeNum")));
            JsonArray schedule = new JsonArray();
            Set<String> pairs = new LinkedHashSet<>();
            Set<String> schools = new LinkedHashSet<>();
            for (JsonObject row : mine) {
                schedule.add(scheduleOut(s, row));
                pairs.add(str(row, "classroomID") + "/" + str(row, "lessonID"));
                schools.add(str(row, "schoolID"));
            }
            JsonArray lists = new JsonArray();
            for (JsonObject l : s.rows("scoreLists"))
                if (pairs.contains(str(l, "classID") + "/" + str(l, "lessonID"))) lists.add(scoreListOut(s, l));
            JsonArray news = new JsonArray();
            for (JsonObject n : sorted(s.rows("news"), Comparator.comparing((JsonObject o) -> str(o, "newsDate")).reversed()))
                if (schools.contains(str(n, "schoolID")))
                    news.add(obj("id", str(n, "id"), "schoolID", num(n, "schoolID"), "newsDate", str(n, "newsDate"),
                            "title", str(n, "title"), "sumery", str(n, "sumery")));
            int unread = 0;
            Set<String> senders = new LinkedHashSet<>(), receivers = new LinkedHashSet<>();
            for (JsonObject m : s.where("messages", "channelID", 0)) {
                if (str(m, "receiver").equals(te)) {
                    senders.add(str(m, "sender"));
                    if (num(m, "statuse") == 0) unread++;
                }
                if (str(m, "sender").equals(te)) receivers.add(str(m, "receiver"));
            }
            JsonArray channels = new JsonArray();
            for (JsonObject c : s.where("channels", "author", te))
                channels.add(obj("id", num(c, "id"), "chName", str(c, "chName"), "pakage", str(c, "pakage")));
            return obj("t_schedule", schedule, "scoreLists", lists, "news", news, "newmessages", unread,
                    "senders", people(s, senders), "receivers", people(s, receivers), "channels", channels);
        });
    }

    /** A timetable row as the app's Schedule model reads it. */
    static JsonObject scheduleOut(SchoolServer s, JsonObject row) {
        JsonObject cl = s.one("classes", "classroomID", str(row, "classroomID"));
        JsonObject le = s.one("lessons", "lessonID", str(row, "lessonID"));
        JsonObject sc = s.one("schools", "schoolID", str(row, "schoolID"));
        return obj("id", num(row, "id"), "dayNum", num(row, "dayNum"), "timeNum", num(row, "timeNum"),
                "lessonName", str(le, "lessonName"), "gradeID", Math.max(1, num(cl, "gradeID")),
                "lessonID", num(row, "lessonID"), "schoolID", num(row, "schoolID"), "schoolName", str(sc, "schoolName"),
                "classroomID", num(row, "classroomID"), "className", str(cl, "className"),
                "hasOnline", num(cl, "hasOnline"), "isDescriptive", num(cl, "isDescriptive"));
    }

    /** A score list with its counts computed from finalScores and the class's students. */
    static JsonObject scoreListOut(SchoolServer s, JsonObject l) {
        List<JsonObject> scores = s.where("finalScores", "scorelistID", str(l, "id"));
        double sum = 0;
        for (JsonObject f : scores) sum += dbl(f, "score");
        double avg = scores.isEmpty() ? 0 : Math.round(sum / scores.size() * 100) / 100.0;
        return obj("id", num(l, "id"), "listName", str(l, "listName"), "classID", num(l, "classID"),
                "schoolID", num(l, "schoolID"), "lessonID", num(l, "lessonID"), "descripte", str(l, "descripte"),
                "totalNum", s.where("students", "classroomID", str(l, "classID")).size(), "registered", scores.size(),
                "sumScores", sum, "avgScores", avg, "statuse", num(l, "statuse"));
    }

    /** Chat partners {username, firstName, lastName, device, pakage} (students, then teachers). */
    static JsonArray people(SchoolServer s, Iterable<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject p = person(s, id);
            if (p != null) out.add(p);
        }
        return out;
    }

    static JsonObject person(SchoolServer s, String id) {
        JsonObject p = s.one("students", "userName", id);
        String pakage = "ir.cyleto.samstudent";
        if (p == null) {
            p = s.one("teachers", "userName", id);
            pakage = "ir.cyleto.samteacher";
        }
        if (p == null) return null;
        return obj("username", str(p, "userName"), "firstName", str(p, "firstName"), "lastName", str(p, "lastName"),
                "device", str(p, "device"), "pakage", p.has("pakage") ? str(p, "pakage") : pakage);
    }
}
