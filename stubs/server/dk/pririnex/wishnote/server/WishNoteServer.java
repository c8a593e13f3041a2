/*
 * The part of each request's path after the base address picks what happens. Paths under images/
 * give the stored bytes, or an empty 404 reply. Other paths merge the query and form parameters;
 * uploadFile.php keeps its raw body as the file. Then call runs the script while holding the
 * server's lock, which the public data methods share. An answer that returns gets success "1" and
 * the message "OK" if it has none; a Refused or JSONException becomes success "0" with its
 * message. Per-user scripts go through caller, which needs the user's stored TokenKey. That key
 * comes from the names by tokenKey, so updateUser changes it along with the names. Friend and
 * linked-user lists are ID strings joined by commas, read by ids and rewritten by setIDs.
 */
package dk.pririnex.wishnote.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's PHP server: one script a call (getUserData.php, ...), each answering
 * JSON with "success" ("1" or "0") and "message", on the JDK's HTTP server. It keeps users,
 * gifts, friend requests and uploaded files in memory; uploaded files are served back under
 * images/. No mail can leave this machine, so the emails it would send are kept in sentEmails.
 * Tests and the start run it in-process at the address of the app's server_url setting.
 */
public class WishNoteServer
{
    private final HttpServer http;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> gifts = new LinkedHashMap<>();
    private final List<String[]> requests = new ArrayList<>();   // {from ID, to ID}
    private final Map<String, byte[]> files = new HashMap<>();
    /** {to, subject, body} of each email the server would have sent. */
    public final List<String[]> sentEmails = new ArrayList<>();
    private int nextUserID = 1;
    private int nextGiftID = 1;

    private static class Refused extends Exception
    {
        Refused(String message) { super(message); }
    }

    private WishNoteServer(URI address) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        http.createContext(address.getPath(), exchange -> serve(exchange, exchange.getRequestURI().getPath().substring(address.getPath().length())));
        http.start();
    }

    /** Starts a server with no data at the given address, e.g. http://127.0.0.1:8765/wishnote/ */
    public static WishNoteServer start(String url) throws IOException
    {
        return new WishNoteServer(URI.create(url));
    }

    public void stop()
    {
        http.stop(0);
    }

    private void serve(HttpExchange exchange, String script) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply;
        int status = 200;
        synchronized (this)
        {
            if (script.startsWith("images/"))
            {
                reply = files.get(URLDecoder.decode(script.substring(7), StandardCharsets.UTF_8));
                if (reply == null)
                {
                    status = 404;
                    reply = new byte[0];
                }
            }
            else
            {
                Map<String, String> p = parameters(exchange.getRequestURI().getRawQuery());
                if (!script.equals("uploadFile.php"))
                    p.putAll(parameters(new String(body, StandardCharsets.UTF_8)));
                JSONObject answer;
                try
                {
                    answer = call(script, p, body);
                    if (!answer.has("message"))
                        answer.put("message", "OK");
                    answer.put("success", "1");
                }
                catch (Refused | JSONException r)
                {
                    answer = new JSONObject();
                    put(answer, "success", "0");
                    put(answer, "message", r.getMessage());
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    private JSONObject call(String script, Map<String, String> p, byte[] body) throws Refused, JSONException
    {
        JSONObject answer = new JSONObject();
        JSONObject user;
        switch (script)
        {
            case "getUserData.php":
                user = findUser("Username", p.get("username"));
                // An unknown Facebook user ("FB@" and the profile's id) is refused with no message;
                // the app then creates the user.
                if (user == null && String.valueOf(p.get("username")).startsWith("FB@"))
                    throw new Refused("");
                if (user == null || !user.getString("Password").equals(p.get("password")))
                    throw new Refused("Wrong username or password");
                user.put("TimeStampActivity", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return answer.put("message", userData(user));

            case "createNewUser.php":
                if (findUser("Username", p.get("username")) != null)
                    throw new Refused("The username " + p.get("username") + " is taken, please choose another");
                user = createUser(p.get("username"), p.get("password"), p.get("firstname"), p.get("lastname"), p.get("email"), p.get("birthday"), p.get("imageLink"));
                return answer.put("message", "Welcome to Wish Note, " + user.getString("Firstname") + ". Your user " + user.getString("Username") + " has been created");

            case "sendEmailForgotPassword.php":
                user = findUser("MailAddress", p.get("email"));
                if (user == null)
                    throw new Refused("No user has the email address " + p.get("email"));
                sentEmails.add(new String[]{user.getString("MailAddress"), "Your Wish Note login",
                        "Username: " + user.getString("Username") + "\nPassword: " + user.getString("Password")});
                return answer.put("message", "An email with your login has been sent to " + user.getString("MailAddress"));

            case "uploadFile.php":
                files.put(p.get("filename"), body);
                return answer.put("message", "The file was uploaded");

            case "deleteFile.php":
                files.remove(p.get("filename"));
                return answer.put("message", "The file was deleted");

            case "updateUser.php":
                user = caller(p);
                user.put("Firstname", p.get("firstname"));
                user.put("Lastname", p.get("lastname"));
                user.put("MailAddress", p.get("email"));
                user.put("Birthday", p.get("birthday"));
                user.put("TokenKey", tokenKey(p.get("firstname"), p.get("lastname")));
                return answer.put("message", userData(user));

            case "deleteUser.php":
                deleteUser(caller(p));
                return answer.put("message", "The user was deleted");

            case "getGiftTable.php":
                return answer.put("message", new JSONArray(giftsOf(caller(p).getString("ID"))));

            case "createNewGift.php":
                user = caller(p);
                JSONObject gift = createGift(user.getString("ID"), p.get("date"), p.get("description"), p.get("prio"), p.get("imageLink"));
                gift.put("ShopItem", p.get("shopItem"));
                gift.put("BoughtByID", p.get("boughtByID"));
                return answer.put("message", "The wish was saved").put("rowID", gift.getString("ID"));

            case "updateGift.php":
                gift = ownGift(caller(p), p.get("giftID"));
                String[][] fields = {{"date", "Date"}, {"shopItem", "ShopItem"}, {"description", "Description"}, {"imageLink", "ImageLink"},
                        {"boughtByID", "BoughtByID"}, {"prio", "Prio"}, {"urlLink", "UrlLink"}, {"price", "PriceLabel"}};
                for (String[] field : fields)
                    if (p.containsKey(field[0]))
                        gift.put(field[1], p.get(field[0]));
                return answer.put("message", "The wish was saved");

            case "deleteGift.php":
                gifts.remove(ownGift(caller(p), p.get("giftID")).getString("ID"));
                return answer.put("message", "The wish was deleted");

            case "getFriends.php":
                return answer.put("message", new JSONObject().put("Friends", caller(p).getString("Friends")));

            case "getSelectedUsers.php":
                caller(p);
                JSONArray selected = new JSONArray();
                for (String id : ids(p.get("userList")))
                    if (users.containsKey(id))
                        selected.put(publicUser(users.get(id)));
                return answer.put("message", selected);

            case "getRequestList.php":
                String me = caller(p).getString("ID");
                JSONArray requesters = new JSONArray();
                for (String[] request : requests)
                    if (request[1].equals(me))
                        requesters.put(new JSONObject().put("requestID", request[0]));
                return answer.put("message", requesters);

            case "updateFriendList.php":
                user = caller(p);
                befriend(user, otherUser(p.get("friendID")));
                return answer.put("message", "You are now friends");

            case "deleteFriendRequest.php":
                dropRequests(caller(p).getString("ID"), p.get("friendID"));
                return answer.put("message", "The friend request was removed");

            case "deleteFriend.php":
                user = caller(p);
                JSONObject friend = otherUser(p.get("friendID"));
                setIDs(user, "Friends", remove(ids(user.getString("Friends")), friend.getString("ID")));
                setIDs(friend, "Friends", remove(ids(friend.getString("Friends")), user.getString("ID")));
                return answer.put("message", "The friend was deleted");

            case "getSearchRequestList.php":
                user = caller(p);
                List<String> leftOut = ids(p.get("friends"));
                leftOut.add(user.getString("ID"));
                String criteria = String.valueOf(p.get("searchCriteria")).trim().toLowerCase();
                JSONArray found = new JSONArray();
                for (JSONObject other : users.values())
                    if (!leftOut.contains(other.getString("ID"))
                            && (other.getString("Firstname") + " " + other.getString("Lastname")).toLowerCase().contains(criteria))
                        found.put(publicUser(other));
                return answer.put("message", found);

            case "addFriendRequestItem.php":
                user = caller(p);
                request(user.getString("ID"), otherUser(p.get("friendID")).getString("ID"));
                return answer.put("message", "A friend request has been sent to " + p.get("friendUsername"));

            case "getLinkedLists.php":
                return answer.put("message", new JSONObject().put("LinkedUsers", caller(p).getString("LinkedUsers")));

            case "createLinkedList.php":
                user = caller(p);
                JSONObject linked = createUser("linked" + nextUserID, "dummy", p.get("firstname"), p.get("lastname"), "", "", "null");
                linked.put("Parent", user.getString("ID"));
                List<String> linkedUsers = ids(user.getString("LinkedUsers"));
                linkedUsers.add(linked.getString("ID"));
                setIDs(user, "LinkedUsers", linkedUsers);
                return answer.put("message", new JSONObject().put("LinkedUsers", user.getString("LinkedUsers")));

            case "deleteLinkedList.php":
                user = caller(p);
                linkedUsers = ids(user.getString("LinkedUsers"));
                if (!linkedUsers.contains(p.get("linkedID")))
                    throw new Refused("No such linked list");
                if (users.containsKey(p.get("linkedID")))
                    deleteUser(users.get(p.get("linkedID")));
                setIDs(user, "LinkedUsers", remove(linkedUsers, p.get("linkedID")));
                return answer.put("message", new JSONObject().put("LinkedUsers", user.getString("LinkedUsers")));

            default:
                throw new Refused("Unknown script " + script);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Data, also used by tests to set up and inspect what the server holds.

    public synchronized JSONObject createUser(String username, String password, String firstname, String lastname, String email, String birthday, String imageLink)
    {
        JSONObject user = new JSONObject();
        String id = String.valueOf(nextUserID++);
        put(user, "ID", id);
        put(user, "Parent", "0");
        put(user, "Username", username);
        put(user, "Password", password);
        put(user, "Firstname", firstname);
        put(user, "Lastname", lastname);
        put(user, "MailAddress", email);
        put(user, "Birthday", birthday);
        put(user, "ImageLink", imageLink);
        put(user, "TimeStampActivity", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        put(user, "TokenKey", tokenKey(firstname, lastname));
        put(user, "Friends", "");
        put(user, "LinkedUsers", "");
        users.put(id, user);
        return user;
    }

    public synchronized JSONObject createGift(String userID, String date, String description, String prio, String imageLink)
    {
        JSONObject gift = new JSONObject();
        String id = String.valueOf(nextGiftID++);
        put(gift, "ID", id);
        put(gift, "UserID", userID);
        put(gift, "Date", date);
        put(gift, "ShopItem", "notUsed");
        put(gift, "Description", description);
        put(gift, "ImageLink", imageLink);
        put(gift, "BoughtByID", "0");
        put(gift, "Prio", prio);
        put(gift, "UrlLink", "");
        put(gift, "PriceLabel", "");
        gifts.put(id, gift);
        return gift;
    }

    public synchronized void befriend(JSONObject one, JSONObject other) throws JSONException
    {
        List<String> friends = ids(one.getString("Friends"));
        if (!friends.contains(other.getString("ID")))
            friends.add(other.getString("ID"));
        setIDs(one, "Friends", friends);
        friends = ids(other.getString("Friends"));
        if (!friends.contains(one.getString("ID")))
            friends.add(one.getString("ID"));
        setIDs(other, "Friends", friends);
        dropRequests(one.getString("ID"), other.getString("ID"));
    }

    public synchronized void request(String fromID, String toID)
    {
        dropRequests(fromID, toID);
        requests.add(new String[]{fromID, toID});
    }

    public synchronized void putFile(String name, byte[] content)
    {
        files.put(name, content);
    }

    public synchronized JSONObject user(String username)
    {
        return findUser("Username", username);
    }

    public synchronized JSONObject userByID(String id)
    {
        return users.get(id);
    }

    public synchronized List<JSONObject> giftsOf(String userID)
    {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject gift : gifts.values())
            if (gift.optString("UserID").equals(userID))
                list.add(gift);
        return list;
    }

    public synchronized byte[] file(String name)
    {
        return files.get(name);
    }

    public synchronized List<String[]> requests()
    {
        return new ArrayList<>(requests);
    }

    // ---------------------------------------------------------------------------------------------

    /** The user the call is made for; refused unless the token is that user's TokenKey. */
    private JSONObject caller(Map<String, String> p) throws Refused, JSONException
    {
        JSONObject user = users.get(p.get("userID"));
        if (user == null || !user.getString("TokenKey").equals(p.get("tokenKey")))
            throw new Refused("Access denied");
        return user;
    }

    private JSONObject otherUser(String id) throws Refused
    {
        JSONObject user = users.get(id);
        if (user == null)
            throw new Refused("The user does not exist");
        return user;
    }

    private JSONObject ownGift(JSONObject user, String giftID) throws Refused, JSONException
    {
        JSONObject gift = gifts.get(giftID);
        if (gift == null || !gift.getString("UserID").equals(user.getString("ID")))
            throw new Refused("The wish does not exist");
        return gift;
    }

    private void deleteUser(JSONObject user) throws JSONException
    {
        String id = user.getString("ID");
        users.remove(id);
        files.remove(user.getString("ImageLink"));
        for (JSONObject gift : giftsOf(id))
        {
            gifts.remove(gift.getString("ID"));
            files.remove(gift.getString("ImageLink"));
        }
        requests.removeIf(request -> request[0].equals(id) || request[1].equals(id));
        for (JSONObject other : users.values())
            setIDs(other, "Friends", remove(ids(other.getString("Friends")), id));
    }

    private void dropRequests(String oneID, String otherID)
    {
        requests.removeIf(request -> (request[0].equals(oneID) && request[1].equals(otherID))
                || (request[0].equals(otherID) && request[1].equals(oneID)));
    }

    private JSONObject findUser(String field, String value)
    {
        for (JSONObject user : users.values())
            if (field.equals("MailAddress") ? user.optString(field).equalsIgnoreCase(value) : user.optString(field).equals(value))
                return user;
        return null;
    }

    /** The user as getUserData answers it: every field but the linked users. */
    private static JSONObject userData(JSONObject user) throws JSONException
    {
        JSONObject data = new JSONObject(user.toString());
        data.remove("LinkedUsers");
        return data;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException
    {
        JSONObject data = new JSONObject();
        for (String field : new String[]{"ID", "Parent", "Username", "Firstname", "Lastname", "MailAddress", "Birthday", "ImageLink", "TokenKey"})
            data.put(field, user.getString(field));
        return data;
    }

    /** SHA-1 in hex of first name + last name + "WishNote", URL-decoded first, as the app does. */
    public static String tokenKey(String firstname, String lastname)
    {
        try
        {
            byte[] text = URLDecoder.decode(firstname + lastname + "WishNote", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** IDs of a comma separated list such as "4, 9, 12". */
    private static List<String> ids(String list)
    {
        List<String> ids = new ArrayList<>();
        if (list != null)
            for (String id : list.split(","))
                if (id.trim().length() > 0)
                    ids.add(id.trim());
        return ids;
    }

    private static List<String> remove(List<String> ids, String id)
    {
        ids.remove(id);
        return ids;
    }

    private static void setIDs(JSONObject user, String field, List<String> ids)
    {
        put(user, field, String.join(",", ids));
    }

    private static void put(JSONObject object, String name, String value)
    {
        try
        {
            object.put(name, value);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parameters(String form)
    {
        Map<String, String> p = new HashMap<>();
        if (form != null && form.length() > 0)
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
