/*
 * Stand-in for the school server's question-bank calls (samq/: chapter tree, questions, tests, online test
 * results) and the teacher's online-homework calls (teachers/addonlinehomework, teachers/onlinehmr).
 * Tables: chains, questions, choices, tests, testResults, homeworks, onlineHmResults, messages, channels,
 * channelMembers, students, teachers.
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class SamqEndpoints {

    static void register(SchoolServer s) {
        // the whole chapter tree: {"chain":[lesson {id,upChain,name,address,childs:[chapter {.., childs:[section]}]}]}
        s.route("GET", "/api99/samq/lists", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : s.where("chains", "upChain", 0)) out.add(chainOut(s, c));
            return obj("chain", out);
        });

        // ids = chapter or section ids joined by "-" (may be empty); type/level 0 = any; a page of rows from firstRow
        s.route("GET", "/api99/samq/questions/{ids}/{type}/{level}/{firstRow}/{rows}", r -> {
            Set<String> ids = idList(r.p("ids")).stream().collect(Collectors.toSet());
            int type = r.pInt("type", 0), level = r.pInt("level", 0);
            List<JsonObject> found = s.find("questions", q -> {
                String[] address = str(s.byId("chains", str(q, "chainID")), "address").split("-");
                boolean in = (address.length > 2 && ids.contains(address[2])) || (address.length > 3 && ids.contains(address[3]));
                return in && (type == 0 || num(q, "type") == type) && (level == 0 || num(q, "level") == level);
            });
            int from = Math.max(0, r.pInt("firstRow", 0)), to = Math.min(found.size(), from + Math.max(0, r.pInt("rows", 0)));
            JsonArray page = new JsonArray();
            for (JsonObject q : found.subList(Math.min(from, to), to)) page.add(questionOut(s, q));
            return obj("totalRows", found.size(), "questions", page, "chain", new JsonArray());
        });

        // one test's questions in the test's order, with its lesson's chapter tree; unknown id -> empty lists
        s.route("GET", "/api99/samq/testspecial/{id}", r -> {
            JsonObject t = s.byId("tests", r.p("id"));
            JsonArray questions = testQuestions(s, t), chain = new JsonArray();
            JsonObject lesson = t == null ? null : s.one("chains", "id", num(t, "lessonID"), "upChain", 0);
            if (lesson != null) chain.add(chainOut(s, lesson));
            return obj("totalRows", questions.size(), "questions", questions, "chain", chain);
        });

        // the tests a teacher registered
        s.route("GET", "/api99/samq/tests/registrar/{id}", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : s.where("tests", "registrar", r.p("id")))
                out.add(obj("id", num(t, "id"), "testName", str(t, "testName"), "descripte", str(t, "descripte"),
                        "startDate", str(t, "startDate"), "finishDate", str(t, "finishDate"), "testTime", num(t, "testTime"),
                        "isOnline", num(t, "isOnline"), "hasNegativePoint", num(t, "hasNegativePoint"),
                        "questionCount", idList(str(t, "questions")).size(), "testers", str(t, "testers")));
            return obj("tests", out);
        });

        // new (id 0) or changed test; dates come as Date.toString() and are kept as yyyy-MM-dd HH:mm:ss -> {"testID":id}
        s.route("POST", "/api99/samq/post/test.php", r -> {
            JsonObject b = r.obj();
            JsonObject t = num(b, "id") > 0 ? s.byId("tests", num(b, "id")) : null;
            if (t == null) t = s.insert("tests", obj("id", 0));
            update(t, b, "testName", "registrar", "descripte", "testTime", "isOnline", "hasNegativePoint", "questions", "testers", "lessonID");
            t.addProperty("startDate", appDateTime(str(b, "startDate")));
            t.addProperty("finishDate", appDateTime(str(b, "finishDate")));
            return obj("testID", num(t, "id"));
        });

        // what a class's students answered in an online test, with the class and the test's questions
        s.route("GET", "/api99/samq/onlinetestresults/{testID}/{classID}", r -> obj(
                "results", arr(s.where("testResults", "testID", r.p("testID"), "classID", r.p("classID"))),
                "students", studentsOf(s, r.p("classID")),
                "questions", testQuestions(s, s.byId("tests", r.p("testID")))));

        // what a class's students sent for the online homework of channel message messageID
        s.route("GET", "/api99/teachers/onlinehmr/{messageID}/{classID}", r -> {
            Set<String> hw = s.where("homeworks", "onlineID", r.p("messageID"), "classID", r.p("classID")).stream()
                    .map(h -> str(h, "id")).collect(Collectors.toSet());
            return obj("hmr", arr(s.find("onlineHmResults", h -> hw.contains(str(h, "hmid")) && str(h, "classID").equals(r.p("classID")))),
                    "students", studentsOf(s, r.p("classID")));
        });

        // online homework in channel "sender": its picture (Base64) kept as pic01/channel/<filename>, a channel
        // message of fileType "hm" and one homework per member class linked to it -> {"messageID":id}
        s.route("POST", "/api99/teachers/addonlinehomework", r -> {
            JsonObject b = r.obj();
            String file = str(b, "file"), name = str(b, "filename");
            if (!file.isEmpty() && !name.isEmpty()) s.saveFile("channel", name, Base64.getMimeDecoder().decode(file));
            JsonObject ch = s.byId("channels", str(b, "sender"));
            JsonObject m = s.insert("messages", obj("id", 0, "channelID", num(b, "sender"), "sender", str(b, "sender"),
                    "receiver", "0", "title", str(ch, "chName"), "message", str(b, "descripte"), "file", name,
                    "fileType", "hm", "sendDate", now(), "statuse", 0));
            List<String> classes = s.where("channelMembers", "channelID", str(b, "sender")).stream()
                    .map(c -> str(c, "member")).collect(Collectors.toList());
            if (classes.isEmpty()) classes.add(str(b, "classID"));
            for (String cl : classes)
                s.insert("homeworks", obj("id", 0, "schoolID", num(s.one("classes", "classroomID", cl), "schoolID"),
                        "classID", Integer.parseInt(cl), "lessonID", num(b, "lessonID"), "descripte", str(b, "descripte"),
                        "regDate", appDay(str(b, "regDate")), "visitDate", appDay(str(b, "visitDate")), "isVisited", 0,
                        "onlineID", num(m, "id")));
            return obj("messageID", num(m, "id"));
        });
    }

    static List<String> idList(String joined) {
        List<String> out = new ArrayList<>(Arrays.asList(joined == null ? new String[0] : joined.split("-")));
        out.removeIf(String::isEmpty);
        return out;
    }

    static JsonObject chainOut(SchoolServer s, JsonObject c) {
        JsonArray childs = new JsonArray();
        for (JsonObject k : s.where("chains", "upChain", num(c, "id"))) childs.add(chainOut(s, k));
        return obj("id", num(c, "id"), "upChain", num(c, "upChain"), "name", str(c, "name"), "address", str(c, "address"),
                "childs", childs);
    }

    static JsonArray testQuestions(SchoolServer s, JsonObject test) {
        JsonArray out = new JsonArray();
        if (test != null) for (String id : idList(str(test, "questions"))) {
            JsonObject q = s.byId("questions", id);
            if (q != null) out.add(questionOut(s, q));
        }
        return out;
    }

    /** A question as the app's Question reads it: its chain's address, author's name, choices. */
    static JsonObject questionOut(SchoolServer s, JsonObject q) {
        JsonObject author = s.one("teachers", "userName", str(q, "author"));
        JsonArray choices = new JsonArray();
        for (JsonObject c : s.where("choices", "questionID", num(q, "id")))
            choices.add(obj("id", num(c, "id"), "isAnswer", num(c, "isAnswer"), "choice", str(c, "choice"), "image", str(c, "image")));
        return obj("id", num(q, "id"), "level", num(q, "level"), "address", str(s.byId("chains", str(q, "chainID")), "address"),
                "question", str(q, "question"), "tags", str(q, "tags"), "firstName", str(author, "firstName"),
                "lastName", str(author, "lastName"), "qImage", str(q, "qImage"), "choices", choices,
                "answer", str(q, "answer"), "aImage", str(q, "aImage"));
    }

    static JsonArray studentsOf(SchoolServer s, String classID) {
        JsonArray out = new JsonArray();
        for (JsonObject st : s.where("students", "classroomID", classID))
            out.add(obj("userName", str(st, "userName"), "firstName", str(st, "firstName"), "lastName", str(st, "lastName"),
                    "father", str(st, "father"), "device", str(st, "device"), "lastLogin", str(st, "lastLogin")));
        return out;
    }
}
