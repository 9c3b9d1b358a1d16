// Stand-in for the JIRA and Team Foundation Server REST APIs that the plug-ins call: it answers them from a JSON data file
// (stubs/server/sample.json shows its form) on 127.0.0.1, after HTTP basic authentication against the file's user and password.
// Start: java -cp 'stubs/launcher/target/lib/*' com.synezo.stubs.RestServer DATA_FILE PORT (0 picks a free port).
package com.synezo.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestServer extends Handler.Abstract {

	private static final Pattern PROJECT_LISTS = Pattern.compile("([^/]+)/_apis/wit/(queries|workitemtypes)$");
	private static final Pattern WIQL = Pattern.compile("([^/]+)/_apis/wit/wiql(?:/([^/]+))?$");
	private static final Pattern WHERE = Pattern.compile("(?i)\\bwhere\\b(.*)");
	/**
	 * Reads only project, status and key compared with = and joined by AND or OR, without
	 * parentheses; JIRA's JQL also has other operators, fields and ORDER BY, which here fail the
	 * whole request with 400, as for project = DEMO ORDER BY key.
	 */
	private static final Pattern JQL_CLAUSE = Pattern.compile("(?i)(project|status|key)\\s*=\\s*(?:\"([^\"]*)\"|(\\S+))");
	/**
	 * Reads only [field] = 'value' clauses, and all text after Where must consist of them, so a
	 * WIQL Order By or any other operator gives 400 instead of the result TFS returns; the Select
	 * list is never read.
	 */
	private static final Pattern WIQL_CLAUSE = Pattern.compile("\\[([\\w.]+)\\]\\s*=\\s*'([^']*)'");

	private final JSONObject data;

	public RestServer(JSONObject data) {
		this.data = data;
	}

	public static Server start(JSONObject data, int port) throws Exception {
		Server server = new Server();
		HttpConfiguration configuration = new HttpConfiguration();
		// TFS paths from a base URL with a trailing slash start with //: an empty segment, which Jetty refuses by default
		configuration.setUriCompliance(UriCompliance.LEGACY);
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(configuration));
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new RestServer(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), UTF_8));
		System.out.println("Listening on " + start(data, Integer.parseInt(args[1])).getURI());
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) {
		int status;
		JSONObject answer;
		try {
			String credentials = data.getString("user") + ":" + data.getString("password");
			if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8))).equals(request.getHeaders().get(HttpHeader.AUTHORIZATION))) {
				status = 401;
				answer = null;
			} else {
				answer = answer(request);
				status = answer == null ? 404 : 200;
			}
		} catch (Exception e) {
			status = e instanceof IllegalArgumentException ? 400 : 500;
			answer = new JSONObject(Map.of("errorMessages", List.of(String.valueOf(e.getMessage()))));
		}
		response.setStatus(status);
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
		Content.Sink.write(response, true, answer == null ? "" : answer.toString(), callback);
		return true;
	}

	private JSONObject answer(Request request) throws Exception {
		String path = request.getHttpURI().getPath().replaceAll("/+", "/");
		String rawQuery = request.getHttpURI().getQuery();
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
		}
		Matcher matcher;
		if (path.endsWith("/rest/api/2/search")) {
			return search(query.getOrDefault("jql", ""), Integer.parseInt(query.getOrDefault("startAt", "0")), query.get("maxResults"));
		} else if (path.endsWith("/rest/api/2/issue/createmeta")) {
			JSONArray projects = new JSONArray();
			for (String key : query.get("projectKeys").split(",")) {
				JSONArray issuetypes = data.getJSONObject("issuetypes").optJSONArray(key);
				if (issuetypes != null) projects.put(new JSONObject().put("key", key).put("issuetypes", issuetypes));
			}
			return new JSONObject().put("projects", projects);
		} else if ((matcher = PROJECT_LISTS.matcher(path)).find()) {
			JSONArray value = data.getJSONObject(matcher.group(2)).optJSONArray(matcher.group(1));
			return new JSONObject().put("value", value == null ? new JSONArray() : value);
		} else if ((matcher = WIQL.matcher(path)).find()) {
			String wiql = matcher.group(2) == null ? new JSONObject(Content.Source.asString(request)).getString("query")
					: savedQuery(matcher.group(1), matcher.group(2));
			return wiql(matcher.group(1), wiql, "http://" + request.getHeaders().get(HttpHeader.HOST));
		} else if (path.endsWith("/_apis/wit/workitems")) {
			JSONArray items = data.getJSONArray("workItems");
			JSONArray found = new JSONArray();
			// Only the ids parameter is read and each item is sent whole, whereas TFS also honours
			// fields and $expand on this request.
			for (String id : query.get("ids").split(",")) {
				for (int i = 0; i < items.length(); i++) {
					if (items.getJSONObject(i).getString("id").equals(id.trim())) found.put(items.getJSONObject(i));
				}
			}
			return new JSONObject().put("count", found.length()).put("value", found);
		}
		return null;
	}

	private JSONObject search(String jql, int startAt, String maxResults) throws JSONException {
		List<List<String[]>> condition = parse(jql, JQL_CLAUSE);
		JSONArray issues = data.getJSONArray("issues");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < issues.length(); i++) {
			JSONObject issue = issues.getJSONObject(i);
			JSONObject fields = issue.getJSONObject("fields");
			if (selects(condition, field -> field.equalsIgnoreCase("key") ? issue.opt("key") : fields.opt(field.toLowerCase()))) found.add(issue);
		}
		int max = Math.min(maxResults == null ? Integer.MAX_VALUE : Integer.parseInt(maxResults), data.getInt("maxResults"));
		JSONArray page = new JSONArray();
		for (int i = startAt; i < Math.min(found.size(), startAt + max); i++) {
			page.put(found.get(i));
		}
		return new JSONObject().put("startAt", startAt).put("maxResults", max).put("total", found.size()).put("issues", page);
	}

	private String savedQuery(String project, String id) throws JSONException {
		JSONArray folders = data.getJSONObject("queries").getJSONArray(project);
		// Looks only one level into each top-level folder, while TFS finds a saved query by its id
		// at any depth.
		for (int i = 0; i < folders.length(); i++) {
			JSONArray children = folders.getJSONObject(i).getJSONArray("children");
			for (int j = 0; j < children.length(); j++) {
				if (children.getJSONObject(j).getString("id").equals(id)) return children.getJSONObject(j).getString("wiql");
			}
		}
		throw new IllegalArgumentException("No query " + id + " in project " + project);
	}

	private JSONObject wiql(String project, String wiql, String host) throws JSONException {
		Matcher where = WHERE.matcher(wiql);
		List<List<String[]>> condition = parse(where.find() ? where.group(1) : "", WIQL_CLAUSE);
		JSONArray items = data.getJSONArray("workItems");
		JSONArray found = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject fields = items.getJSONObject(i).getJSONObject("fields");
			if (project.equalsIgnoreCase(fields.optString("System.TeamProject")) && selects(condition, fields::opt)) {
				Object id = items.getJSONObject(i).get("id");
				found.put(new JSONObject().put("id", id).put("url", host + "/_apis/wit/workItems/" + id));
			}
		}
		return new JSONObject().put("workItems", found);
	}

	/** Reads "clause AND clause OR clause ..." into its OR terms, each a list of {field, value}; what it can't read is an IllegalArgumentException. */
	private static List<List<String[]>> parse(String condition, Pattern clausePattern) {
		List<List<String[]>> terms = new ArrayList<List<String[]>>();
		for (String term : condition.trim().split("(?i)\\s+or\\s+")) {
			List<String[]> clauses = new ArrayList<String[]>();
			for (String clause : term.isEmpty() ? new String[0] : term.split("(?i)\\s+and\\s+")) {
				Matcher matcher = clausePattern.matcher(clause);
				if (!matcher.matches()) throw new IllegalArgumentException("Can't read the clause '" + clause + "'");
				clauses.add(new String[] {matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3)});
			}
			terms.add(clauses);
		}
		return terms;
	}

	private static boolean selects(List<List<String[]>> condition, Function<String, Object> field) {
		for (List<String[]> clauses : condition) {
			boolean all = true;
			for (String[] clause : clauses) {
				Object value = field.apply(clause[0]);
				if (value instanceof JSONObject) {
					// a JIRA project or status: matched by its key or its name
					all &= clause[1].equalsIgnoreCase(((JSONObject) value).optString("key")) || clause[1].equalsIgnoreCase(((JSONObject) value).optString("name"));
				} else {
					all &= value != null && clause[1].equalsIgnoreCase(value.toString());
				}
			}
			if (all) return true;
		}
		return false;
	}
}
