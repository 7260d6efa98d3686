/*
 * Stand-in for the school server's score-list calls (scorelist.php, post/finalscore.php), the three .xls
 * imports at the server's root (student.php, teacher.php, schedule.php), the news body (public/news.php),
 * the online-class start/finish calls (teachers/startOnlineClass, finishOnlineClass), and for the Skyroom
 * web API (POST skyroom/api/apikey-... with {"action","params"}) and the room page its login address opens.
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class ListsEndpoints {

    static void register(SchoolServer s) {
        // ?cl_id=<class>&l=<lesson>&s=<score list> -> {"students":[.. "Fscore":[{score,listName}]],"finalScores":[{id,studentID,score}]}
        s.route("GET", "/api99/teachers/scorelist.php", r -> {
            String cl = r.q("cl_id", ""), le = r.q("l", ""), sl = r.q("s", "");
            JsonArray students = new JsonArray();
            for (JsonObject st : s.where("students", "classroomID", cl)) {
                String id = str(st, "userName");
                JsonArray fscore = new JsonArray();
                for (JsonObject l : s.where("scoreLists", "classID", cl, "lessonID", le)) {
                    if (same(l.get("id"), sl)) continue;
                    JsonObject f = s.one("finalScores", "scorelistID", str(l, "id"), "studentID", id);
                    if (f != null) fscore.add(obj("score", dbl(f, "score"), "listName", str(l, "listName")));
                }
                students.add(obj("userName", id, "firstName", str(st, "firstName"), "lastName", str(st, "lastName"),
                        "father", str(st, "father"), "device", str(st, "device"),
                        "absents", s.where("absents", "studentID", id, "classID", cl).size(),
                        "hmresults", s.where("hmResults", "studentID", id, "classID", cl).size(),
                        "avg", average(s, id, cl, le), "lastLogin", st.get("lastLogin"), "Fscore", fscore));
            }
            JsonArray scores = new JsonArray();
            for (JsonObject f : s.where("finalScores", "scorelistID", sl))
                scores.add(obj("id", num(f, "id"), "studentID", str(f, "studentID"), "score", dbl(f, "score")));
            return obj("students", students, "finalScores", scores);
        });

        // [{id,schoolID,classID,lessonID,scorelistID,studentID,score,clcount}] -> the stored rows;
        // one score per (list, student); a list with scores is "sent" (statuse 1)
        s.route("POST", "/api99/teachers/post/finalscore.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject in : r.list()) {
                JsonObject f = s.one("finalScores", "scorelistID", str(in, "scorelistID"), "studentID", str(in, "studentID"));
                if (f == null) f = s.insert("finalScores", obj("id", 0));
                update(f, in, "scorelistID", "studentID", "score", "schoolID", "classID", "lessonID");
                JsonObject l = s.byId("scoreLists", str(in, "scorelistID"));
                if (l != null && num(l, "statuse") == 0) l.addProperty("statuse", 1);
                out.add(f.deepCopy());
            }
            return out;
        });

        // [{userName,firstName,lastName,father,phone,schoolID,classroomID}] -> the stored students
        s.route("POST", "/student.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject in : r.list()) {
                JsonObject st = s.one("students", "userName", str(in, "userName"));
                if (st == null) {
                    st = obj("userName", str(in, "userName"), "device", "", "pakage", "ir.cyleto.samstudent", "lastLogin", null);
                    s.table("students").add(st);
                }
                update(st, in, "firstName", "lastName", "father", "phone");
                st.add("schoolID", number(in, "schoolID"));
                st.add("classroomID", number(in, "classroomID"));
                out.add(st.deepCopy());
            }
            return out;
        });

        // [{userName,firstName,lastName,phone}] -> the stored teachers
        s.route("POST", "/teacher.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject in : r.list()) {
                JsonObject t = s.one("teachers", "userName", str(in, "userName"));
                if (t == null) {
                    t = obj("userName", str(in, "userName"), "skyID", 0, "device", "", "pakage", "ir.cyleto.samteacher");
                    s.table("teachers").add(t);
                }
                update(t, in, "firstName", "lastName", "phone");
                out.add(pick(t, "userName", "firstName", "lastName", "phone"));
            }
            return out;
        });

        // [{dayNum,timeNum,teacherID,lessonID,schoolID,classroomID}] -> the stored timetable rows;
        // a class's slot (day, time) holds the lesson last imported for it
        s.route("POST", "/schedule.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject in : r.list()) {
                JsonObject row = obj("dayNum", number(in, "dayNum"), "timeNum", number(in, "timeNum"),
                        "teacherID", str(in, "teacherID"), "lessonID", number(in, "lessonID"),
                        "schoolID", number(in, "schoolID"), "classroomID", number(in, "classroomID"));
                s.delete("schedule", o -> matches(o, "classroomID", row.get("classroomID"), "dayNum", row.get("dayNum"),
                        "timeNum", row.get("timeNum")));
                out.add(s.insert("schedule", row).deepCopy());
            }
            return out;
        });

        // ?i=<news id> -> {"news":[{descripte,picCount}]}
        s.route("GET", "/api99/public/news.php", r -> {
            JsonArray out = new JsonArray();
            JsonObject n = s.byId("news", r.q("i", ""));
            if (n != null) out.add(obj("descripte", str(n, "descripte"), "picCount", num(n, "picCount")));
            return obj("news", out);
        });

        // the teacher (Skyroom user) holds / ends the online class of a Skyroom room
        s.route("GET", "/api99/teachers/startOnlineClass/{room}/{user}", r -> {
            JsonObject c = live(s, r.p("room"), r.p("user"));
            if (c == null) {
                JsonObject room = s.one("skyRooms", "room_id", r.p("room"));
                c = s.insert("onlineClasses", obj("room_id", r.pInt("room", 0), "user_id", r.pInt("user", 0),
                        "classroomID", room == null ? 0 : num(room, "classroomID"), "startTime", now(), "finishTime", ""));
            }
            return c.deepCopy();
        });
        s.route("GET", "/api99/teachers/finishOnlineClass/{room}/{user}", r -> {
            JsonObject c = live(s, r.p("room"), r.p("user"));
            if (c == null) return obj();
            c.addProperty("finishTime", now());
            return c.deepCopy();
        });

        // Skyroom web API, {"action":..,"params":{..}} -> {"ok":true,"result":..} or {"ok":false,..}
        s.route("POST", "/skyroom/api/{apikey}", r -> {
            JsonObject in = r.obj();
            JsonObject p = in.has("params") && in.get("params").isJsonObject() ? in.getAsJsonObject("params") : new JsonObject();
            switch (str(in, "action")) {
                case "getUserRooms": {
                    JsonArray rooms = new JsonArray();
                    for (JsonObject room : s.where("skyRooms", "user_id", str(p, "user_id")))
                        rooms.add(pick(room, "room_id", "access", "name", "title"));
                    return obj("ok", true, "result", rooms);
                }
                case "getLoginUrl": {
                    JsonObject room = s.one("skyRooms", "room_id", str(p, "room_id"), "user_id", str(p, "user_id"));
                    if (room == null) return obj("ok", false, "error_code", 14, "error_message", "room not found");
                    return obj("ok", true, "result", "http://" + r.header("Host") + "/ch/school/" + str(room, "name")
                            + "?t=" + str(p, "user_id") + "-" + str(p, "room_id") + "-" + str(p, "ttl") + "&lang=" + str(p, "language"));
                }
                case "getRoomUsers": {
                    JsonArray users = new JsonArray();
                    for (JsonObject room : s.where("skyRooms", "room_id", str(p, "room_id"))) {
                        JsonObject t = s.one("teachers", "skyID", str(room, "user_id"));
                        users.add(obj("access", num(room, "access"), "user_id", num(room, "user_id"),
                                "username", str(t, "userName"), "nickname", (str(t, "firstName") + " " + str(t, "lastName")).trim()));
                    }
                    return obj("ok", true, "result", users);
                }
                default:
                    return obj("ok", false, "error_code", 1, "error_message", "unknown action");
            }
        });

        // the room page a Skyroom login address opens
        s.route("GET", "/ch/{service}/{room}", r -> {
            JsonObject room = s.one("skyRooms", "name", r.p("room"));
            if (room == null) return Reply.status(404, obj("error", "no room"));
            String html = "<html><head><meta charset=\"utf-8\"><title>" + str(room, "title") + "</title></head><body><h1>"
                    + str(room, "title") + "</h1></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The student's average in the class's lesson: exam results scaled to 20, rounded to a whole number. */
    private static int average(SchoolServer s, String student, String cl, String le) {
        double sum = 0;
        int n = 0;
        for (JsonObject e : s.where("examResults", "studentID", student, "classID", cl, "lessonID", le)) {
            JsonObject exam = s.byId("exams", str(e, "examID"));
            double max = exam == null || dbl(exam, "scores") <= 0 ? 20 : dbl(exam, "scores");
            sum += dbl(e, "score") * 20 / max;
            n++;
        }
        return n == 0 ? 0 : (int) Math.round(sum / n);
    }

    /** The online class the user holds in the room and has not ended. */
    private static JsonObject live(SchoolServer s, String room, String user) {
        List<JsonObject> open = s.where("onlineClasses", "room_id", room, "user_id", user, "finishTime", "");
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** A sheet's text value ("3", "3.0") as a whole number when it is one, else as the text. */
    private static JsonElement number(JsonObject row, String key) {
        String v = str(row, key).trim();
        try {
            double d = Double.parseDouble(v);
            if (d == Math.rint(d)) return new JsonPrimitive((long) d);
        } catch (NumberFormatException e) {
            // not a number: kept as written
        }
        return new JsonPrimitive(v);
    }
}
