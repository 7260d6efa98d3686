/*
 * Stand-in for the school server's account calls (teacher login, new-password request, change password)
 * and for the Kavenegar SMS "verify/lookup" call the app makes to send the new password.
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import static ir.cyleto.samteacher.stubserver.SchoolServer.*;

final class AccountEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(SchoolServer s) {
        // ?u=<teacher id>&p=<password>&d=<Pushe id> -> {"teacher":[{firstName,lastName,skyID,...}]}, [] = refused
        s.route("GET", "/api99/teachers/login.php", r -> {
            JsonArray out = new JsonArray();
            JsonObject t = s.one("teachers", "userName", r.q("u", ""));
            if (t != null && !r.q("u", "").isEmpty() && str(t, "password").equals(r.q("p", ""))) {
                String d = r.q("d", "");
                if (!d.isEmpty()) t.addProperty("device", d);
                out.add(pick(t, "userName", "firstName", "lastName", "skyID", "phone"));
            }
            return obj("teacher", out);
        });

        // ?r=<teacher id or phone> -> new 5-digit password stored and returned:
        // {"user":[{userName,phone,firstName,lastName,pass}],"pass":S}; "user":[] = no such teacher
        s.route("GET", "/api99/public/newpassreq.php", r -> {
            String key = r.q("r", "").trim();
            JsonObject t = key.isEmpty() ? null : s.one("teachers", "userName", key);
            if (t == null && !key.isEmpty()) t = s.one("teachers", "phone", key);
            JsonArray users = new JsonArray();
            String pass = "";
            if (t != null) {
                pass = String.format("%05d", RANDOM.nextInt(100000));
                t.addProperty("password", pass);
                JsonObject u = pick(t, "userName", "phone", "firstName", "lastName");
                u.addProperty("pass", pass);
                users.add(u);
            }
            return obj("user", users, "pass", pass);
        });

        // ?u=<teacher id>&op=<old>&np=<new> -> {"i":1} changed, {"i":0} wrong old password
        s.route("GET", "/api99/public/changepass.php", r -> {
            JsonObject t = s.one("teachers", "userName", r.q("u", ""));
            if (t == null || !str(t, "password").equals(r.q("op", ""))) return obj("i", 0);
            t.addProperty("password", r.q("np", ""));
            return obj("i", 1);
        });

        // Kavenegar verify/lookup (?receptor=&token=&template=): recorded in SchoolServer.smsSent()
        s.route("*", "/v1/{apikey}/verify/lookup.json", r -> {
            Map<String, String> sms = new LinkedHashMap<>(r.query());
            sms.put("apikey", r.p("apikey"));
            recordSms(sms);
            long id = 1000000L + smsSent().size();
            JsonObject entry = obj("messageid", id, "message", r.q("token", ""), "status", 5,
                    "statustext", "در صف ارسال", "sender", "10008663", "receptor", r.q("receptor", ""),
                    "date", System.currentTimeMillis() / 1000, "cost", 120);
            JsonArray entries = new JsonArray();
            entries.add(entry);
            return obj("return", obj("status", 200, "message", "تایید شد"), "entries", entries);
        });
    }
}
