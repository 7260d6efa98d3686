/*
 * Stand-in for the school server's class-session calls: the class preview (meeting.php), the class's
 * students with their exams, homework and disciplines (students.php, disciplines.php), deletes,
 * homework checks (hmresult.php, post/hmresults.php), exam scores (examresult.php, post/exresults.php),
 * exams and homework saved through Retrofit (post/exams.php, post/homeworks.php), discipline records
 * (post/discipline.php), the roll call (post/rollcall.php) and one student's educational status
 * (ststatuse.php).
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class ClassEndpoints {

    static void register(SchoolServer s) {
        // ?cl_id=&t=&l=&date=yyyymmdd -> {"exam":[..],"hm":[..],"meeting":[{"rollcall":0|1}]}; the app shows the last of each
        s.route("GET", "/api99/teachers/meeting.php", r -> {
            String cl = r.q("cl_id", ""), l = r.q("l", "");
            boolean taken = s.one("rollcalls", "classID", cl, "lessonID", l, "timeNum", r.q("t", ""), "date", digitsDay(r.q("date", ""))) != null;
            return obj("exam", exams(s, cl, l), "hm", homeworks(s, cl, l), "meeting", arr(List.of(obj("rollcall", taken ? 1 : 0))));
        });

        // ?cl_id=&l=&t=&date=yyyymmdd -> the class session: students, that session's absents, hm, exam, descipline, rollcall
        s.route("GET", "/api99/teachers/students.php", r -> {
            String cl = r.q("cl_id", ""), l = r.q("l", ""), t = r.q("t", ""), day = digitsDay(r.q("date", ""));
            JsonArray students = new JsonArray();
            for (JsonObject st : s.where("students", "classroomID", cl)) {
                String id = str(st, "userName");
                int hmr = 0;
                for (JsonObject h : s.where("hmResults", "studentID", id))
                    if (s.one("homeworks", "id", str(h, "homeworkID"), "lessonID", l) != null) hmr++;
                students.add(obj("userName", id, "firstName", str(st, "firstName"), "lastName", str(st, "lastName"),
                        "father", str(st, "father"), "device", str(st, "device"),
                        "absents", s.where("absents", "studentID", id, "lessonID", l, "isabsent", 1).size(), "hmresults", hmr,
                        "avg", (int) Math.round(average(s, id, cl, l)), "lastLogin", str(st, "lastLogin")));
            }
            JsonArray absents = new JsonArray();
            for (JsonObject a : s.where("absents", "classID", cl, "lessonID", l, "timeNum", t, "aDate", day, "isabsent", 1))
                absents.add(pick(a, "studentID"));
            boolean taken = s.one("rollcalls", "classID", cl, "lessonID", l, "timeNum", t, "date", day) != null;
            return obj("students", students, "absents", absents, "hm", homeworks(s, cl, l), "exam", exams(s, cl, l),
                    "descipline", disciplines(s, cl, l), "rollcall", taken ? 1 : 0);
        });

        // ?cl_id=&l= -> {"t_d":[disciplines of the class and lesson]}
        s.route("GET", "/api99/teachers/disciplines.php", r ->
                obj("t_d", disciplines(s, r.q("cl_id", ""), r.q("l", ""))));

        // ?i=<id>&k=1 exam (and its scores), 2 homework (and its check), 3 discipline record
        s.route("GET", "/api99/teachers/delete.php", r -> {
            String i = r.q("i", "");
            int n = 0;
            switch (r.q("k", "")) {
                case "1":
                    n = s.delete("exams", o -> matches(o, "id", i));
                    s.delete("examResults", o -> matches(o, "examID", i));
                    break;
                case "2":
                    n = s.delete("homeworks", o -> matches(o, "id", i));
                    s.delete("hmResults", o -> matches(o, "homeworkID", i));
                    break;
                case "3":
                    n = s.delete("disciplines", o -> matches(o, "id", i));
                    break;
            }
            return obj("deleted", n);
        });

        // ?i=<homework id> -> {"t_hmr":[{id,studentID,descripte}]}: the students who did not do it
        s.route("GET", "/api99/teachers/hmresult.php", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject h : s.where("hmResults", "homeworkID", r.q("i", "")))
                out.add(pick(h, "id", "studentID", "descripte"));
            return obj("t_hmr", out);
        });

        // the app's array body of {id,homeworkID,studentID,device,lessonName,descripte,dohm,schoolID,classID,hmvDate}
        // -> []. The homework becomes checked; a not-done row is added (id 0) or its remark changed, a done one removed.
        s.route("POST", "/api99/teachers/post/hmresults.php", r -> {
            for (JsonObject h : r.list()) {
                JsonObject hw = s.byId("homeworks", str(h, "homeworkID"));
                if (hw != null) hw.addProperty("isVisited", 1);
                if (str(h, "studentID").isEmpty()) continue; // "everyone did it"
                JsonObject old = num(h, "id") > 0 ? s.byId("hmResults", str(h, "id")) : null;
                if (num(h, "dohm") == 1) {
                    if (old != null) s.delete("hmResults", o -> o == old);
                    continue;
                }
                JsonObject row = old != null ? old
                        : s.insert("hmResults", obj("homeworkID", num(h, "homeworkID"), "studentID", str(h, "studentID")));
                row.addProperty("descripte", str(h, "descripte"));
                row.addProperty("hmvDate", appDay(str(h, "hmvDate")));
                row.addProperty("schoolID", num(h, "schoolID"));
                row.addProperty("classID", num(h, "classID"));
            }
            return new JsonArray();
        });

        // a plain JSON array of discipline records {id (0 = new),ddate,schoolID,classID,lessonID,studentID,
        // teacherID,isdiscipline,subject,descripte,point,device} -> []
        s.route("POST", "/api99/teachers/post/discipline.php", r -> {
            for (JsonObject d : r.list()) {
                JsonObject row = num(d, "id") > 0 ? s.byId("disciplines", str(d, "id")) : null;
                if (row == null) row = s.insert("disciplines", new JsonObject());
                update(row, d, "schoolID", "classID", "lessonID", "studentID", "teacherID", "isdiscipline", "subject", "descripte", "point");
                row.addProperty("ddate", appDay(str(d, "ddate")));
            }
            return new JsonArray();
        });

        // ?i=<exam id>&d=yyyymmdd&t=<slot> -> {"absents":[{studentID}] of that session, "t_exr":[{studentID,score,id,descripte}]}
        s.route("GET", "/api99/teachers/examresult.php", r -> {
            JsonObject ex = s.byId("exams", r.q("i", ""));
            JsonArray absents = new JsonArray();
            if (ex != null)
                for (JsonObject a : s.where("absents", "classID", str(ex, "classID"), "lessonID", str(ex, "lessonID"),
                        "timeNum", r.q("t", ""), "aDate", digitsDay(r.q("d", "")), "isabsent", 1))
                    absents.add(pick(a, "studentID"));
            JsonArray results = new JsonArray();
            for (JsonObject e : s.where("examResults", "examID", r.q("i", "")))
                results.add(pick(e, "studentID", "score", "id", "descripte"));
            return obj("absents", absents, "t_exr", results);
        });

        // the app's array body of {examID,score,studentID,device,lessonID,descripte,schoolID,classID,resultDate} -> [];
        // one result per exam and student (score -1 = cleared); the exam becomes held
        s.route("POST", "/api99/teachers/post/exresults.php", r -> {
            for (JsonObject e : r.list()) {
                JsonObject ex = s.byId("exams", str(e, "examID"));
                if (ex != null) ex.addProperty("isexamed", 1);
                JsonObject row = s.one("examResults", "examID", str(e, "examID"), "studentID", str(e, "studentID"));
                if (dbl(e, "score") < 0) {
                    if (row != null) s.delete("examResults", o -> o == row);
                    continue;
                }
                JsonObject out = row != null ? row : s.insert("examResults", new JsonObject());
                update(out, e, "examID", "studentID", "score", "descripte", "schoolID", "classID", "lessonID");
                out.addProperty("resultDate", appDay(str(e, "resultDate")));
            }
            return new JsonArray();
        });

        // Retrofit, raw JSON {id (0 = new),regDate,examDate,schoolID,classID,lessonID,isexamed,descripte,scores,examName} -> {"id":N}
        s.route("POST", "/api99/teachers/post/exams.php", r -> {
            JsonObject e = r.obj();
            JsonObject row = num(e, "id") > 0 ? s.byId("exams", str(e, "id")) : null;
            if (row == null) row = s.insert("exams", new JsonObject());
            update(row, e, "schoolID", "classID", "lessonID", "descripte", "scores", "examName");
            row.addProperty("regDate", appDay(str(e, "regDate")));
            row.addProperty("examDate", appDay(str(e, "examDate")));
            row.addProperty("isexamed", num(e, "isexamed"));
            return obj("id", num(row, "id"));
        });

        // Retrofit, raw JSON {id (0 = new),regDate,visitDate,schoolID,classID,lessonID,isvisited,descripte} -> {"id":N}
        s.route("POST", "/api99/teachers/post/homeworks.php", r -> {
            JsonObject h = r.obj();
            JsonObject row = num(h, "id") > 0 ? s.byId("homeworks", str(h, "id")) : null;
            if (row == null) row = s.insert("homeworks", obj("onlineID", 0));
            update(row, h, "schoolID", "classID", "lessonID", "descripte");
            row.addProperty("regDate", appDay(str(h, "regDate")));
            row.addProperty("visitDate", appDay(str(h, "visitDate")));
            row.addProperty("isVisited", num(h, "isvisited"));
            return obj("id", num(row, "id"));
        });

        // the app's array body of Absent rows {aDate,schoolID,classID,studentID,lessonID,dayNum,timeNum,device,teacherID,
        // isabsent,descripte} -> []: the session's roll call is taken; absent rows kept, present ones dropped
        s.route("POST", "/api99/teachers/post/rollcall.php", r -> {
            for (JsonObject a : r.list()) {
                String day = appDay(str(a, "aDate"));
                s.delete("absents", o -> matches(o, "classID", str(a, "classID"), "lessonID", str(a, "lessonID"),
                        "timeNum", str(a, "timeNum"), "aDate", day, "studentID", str(a, "studentID")));
                if (num(a, "isabsent") == 1) {
                    JsonObject row = s.insert("absents", new JsonObject());
                    row.addProperty("aDate", day);
                    update(row, a, "schoolID", "classID", "studentID", "lessonID", "dayNum", "timeNum", "teacherID", "isabsent", "descripte");
                }
                if (s.one("rollcalls", "classID", str(a, "classID"), "lessonID", str(a, "lessonID"), "timeNum", str(a, "timeNum"), "date", day) == null)
                    s.insert("rollcalls", obj("date", day, "classID", num(a, "classID"), "lessonID", num(a, "lessonID"),
                            "timeNum", num(a, "timeNum"), "teacherID", str(a, "teacherID")));
            }
            return new JsonArray();
        });

        // ?cl_id=&st=<student> -> {lessons, exams, exr, hms, hmr, discipline} of that student in that class
        s.route("GET", "/api99/teachers/ststatuse.php", r -> {
            String cl = r.q("cl_id", ""), st = r.q("st", "");
            JsonArray lessons = new JsonArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JsonObject sc : s.where("schedule", "classroomID", cl)) {
                if (!seen.add(str(sc, "lessonID"))) continue;
                String l = str(sc, "lessonID");
                JsonObject te = s.one("teachers", "userName", str(sc, "teacherID"));
                double mine = average(s, st, cl, l);
                int rank = 0;
                for (JsonObject o : s.where("students", "classroomID", cl)) if (average(s, str(o, "userName"), cl, l) > mine) rank++;
                lessons.add(obj("lessonID", num(sc, "lessonID"), "lessonName", str(s.one("lessons", "lessonID", l), "lessonName"),
                        "teacherID", str(sc, "teacherID"), "tlName", str(te, "lastName"), "tfName", str(te, "firstName"),
                        "0", rank, "avg", mine));
            }
            JsonArray exams = new JsonArray(), exr = new JsonArray();
            for (JsonObject e : s.where("exams", "classID", cl)) {
                exams.add(pick(e, "id", "lessonID", "examName", "descripte", "regDate", "examDate", "isexamed", "scores"));
                List<JsonObject> all = s.where("examResults", "examID", str(e, "id"));
                JsonObject mine = s.one("examResults", "examID", str(e, "id"), "studentID", st);
                if (mine == null) continue;
                double sum = 0;
                int rank = 0;
                for (JsonObject o : all) {
                    sum += dbl(o, "score");
                    if (dbl(o, "score") > dbl(mine, "score")) rank++;
                }
                exr.add(obj("examID", num(e, "id"), "score", dbl(mine, "score"), "resultDate", str(mine, "resultDate"),
                        "descripte", str(mine, "descripte"), "0", rank, "1", sum / all.size()));
            }
            JsonArray hms = new JsonArray();
            for (JsonObject h : s.where("homeworks", "classID", cl))
                hms.add(pick(h, "id", "lessonID", "descripte", "regDate", "visitDate", "isVisited"));
            JsonArray hmr = new JsonArray();
            for (JsonObject h : s.where("hmResults", "studentID", st)) hmr.add(pick(h, "homeworkID", "descripte", "hmvDate"));
            JsonArray discipline = new JsonArray();
            for (JsonObject d : s.where("disciplines", "studentID", st, "classID", cl))
                discipline.add(pick(d, "id", "lessonID", "teacherID", "ddate", "point", "descripte", "subject", "isdiscipline"));
            return obj("lessons", lessons, "exams", exams, "exr", exr, "hms", hms, "hmr", hmr, "discipline", discipline);
        });
    }

    /** Exams of a class and lesson, oldest exam date first, as the app's Exams model reads them. */
    static JsonArray exams(SchoolServer s, String cl, String l) {
        List<JsonObject> rows = sorted(s.where("exams", "classID", cl, "lessonID", l),
                Comparator.comparing((JsonObject o) -> str(o, "examDate")).thenComparingInt(o -> num(o, "id")));
        JsonArray out = new JsonArray();
        for (JsonObject e : rows) out.add(pick(e, "id", "descripte", "examDate", "regDate", "isexamed", "examName", "scores"));
        return out;
    }

    /** Homework of a class and lesson, oldest check date first, as the app's HomeWorks model reads them. */
    static JsonArray homeworks(SchoolServer s, String cl, String l) {
        List<JsonObject> rows = sorted(s.where("homeworks", "classID", cl, "lessonID", l),
                Comparator.comparing((JsonObject o) -> str(o, "visitDate")).thenComparingInt(o -> num(o, "id")));
        JsonArray out = new JsonArray();
        for (JsonObject h : rows) out.add(obj("id", num(h, "id"), "descripte", str(h, "descripte"), "onlineID", num(h, "onlineID"),
                "regDate", str(h, "regDate"), "visitDate", str(h, "visitDate"), "isVisited", num(h, "isVisited")));
        return out;
    }

    static JsonArray disciplines(SchoolServer s, String cl, String l) {
        JsonArray out = new JsonArray();
        for (JsonObject d : s.where("disciplines", "classID", cl, "lessonID", l))
            out.add(pick(d, "id", "ddate", "studentID", "isdiscipline", "subject", "descripte", "point"));
        return out;
    }

    /** A student's average in a lesson, each score counted out of 20; 0 without scores. */
    static double average(SchoolServer s, String student, String cl, String l) {
        List<Double> scores = new ArrayList<>();
        for (JsonObject e : s.where("examResults", "studentID", student, "classID", cl, "lessonID", l)) {
            JsonObject ex = s.byId("exams", str(e, "examID"));
            double max = num(ex, "scores") > 0 ? num(ex, "scores") : 20;
            scores.add(dbl(e, "score") * 20 / max);
        }
        return scores.isEmpty() ? 0 : Math.round(scores.stream().mapToDouble(d -> d).average().orElse(0) * 100) / 100.0;
    }
}
