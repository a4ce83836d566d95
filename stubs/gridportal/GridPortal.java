/*
 * A stand-in for the ZenmeVex / Sun Grid client portal (GridPortal), which can't be had here.
 * It answers the pages and XML that PrivateAPI and PrivateXmlImpl read, on this machine only,
 * keeping users, sessions, resources, jobs and runs in memory and building every page from them.
 * No grid runs anything: a run stays Running for a set time, then Succeeded, and its result is
 * a zip holding a log of the run.
 *
 *   java stubs/gridportal/GridPortal.java [--https] PORT USER:PASSWORD ...
 */
package gridportal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GridPortal {

	static final String BASE = "/GridPortal/GridPortal/";
	static final String[] TYPES = { "Data", "Application", "Library", "Terms of Use Agreement",
			"Digital Entitlement Token", "X.509 Certificate" };
	static final int UNITS = 100; // units each account starts with
	static final double QUOTA_MB = 10240;
	// tab, collection, and the XML field of each list column
	static final String[][] TABS = {
			{ "MyResources", "visibleRs", "theName", "mbytesUsed", "typeStateLabel", "diskLocation", "description",
					"theOwner/fullName" },
			{ "MyJobs", "visibleJs", "theName", "typeStateLabel", "description", "theOwner/fullName" },
			{ "MyRuns", "theseRs", "id", "theProgram/theName", "status", "unitsUsed", "unitsCharged", "startedWhen",
					"finishedWhen", "outputResource/bytesReceived" } };

	static class Resource {
		String name, description, type, notes, sourceFile, owner;
		byte[] data;
	}

	static class Job {
		String name, type = "Private", description, executable, params, notes, owner;
		boolean biDir;
		List<Resource> resources = new ArrayList<>();
		List<String> paths = new ArrayList<>();
	}

	static class Run {
		int number;
		Job job;
		long started, ends, cancelled;

		String status() {
			return cancelled > 0 ? "Cancelled" : System.currentTimeMillis() >= ends ? "Succeeded" : "Running";
		}

		boolean running() {
			return status().equals("Running");
		}

		long end() {
			return cancelled > 0 ? cancelled : ends;
		}

		double hoursUsed() {
			return (Math.min(end(), System.currentTimeMillis()) - started) / 3600000.0;
		}

		byte[] result() throws IOException {
			StringBuilder log = new StringBuilder();
			log.append("Run run_").append(number).append(" of job ").append(job.name).append('\n');
			log.append("Executable: ").append(job.executable).append('\n');
			log.append("Parameters: ").append(job.params).append('\n');
			for (int i = 0; i < job.resources.size(); i++) {
				log.append("Resource: ").append(job.resources.get(i).name).append(" at ").append(job.paths.get(i)).append('\n');
			}
			log.append("Status: ").append(status()).append('\n');
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("run_" + number + ".log"));
				zip.write(log.toString().getBytes(StandardCharsets.UTF_8));
			}
			return bytes.toByteArray();
		}
	}

	static class User {
		String name, password;
		List<Resource> resources = new ArrayList<>();
		List<Job> jobs = new ArrayList<>();
		List<Run> runs = new ArrayList<>();
	}

	static class Session {
		User user;
		Resource resource;
		Job job;
		Run run;
		List<?> toDelete = new ArrayList<>();
		String tab; // the open tab: its action page acts only while it is open
	}

	final long runMillis;
	final Map<String, User> users = new HashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Job global = new Job();
	int lastRun = 0;
	HttpServer server;

	/** @param runMillis how long a run stays Running; users as USER:PASSWORD */
	public GridPortal(long runMillis, String... accounts) {
		this.runMillis = runMillis;
		for (String account : accounts) {
			User user = new User();
			user.name = account.substring(0, account.indexOf(':'));
			user.password = account.substring(account.indexOf(':') + 1);
			users.put(user.name, user);
		}
		global.name = "HelloGrid";
		global.type = "Global";
		global.description = "Sample job offered to every user";
		global.executable = "./hello.sh";
		global.params = global.notes = "";
		global.owner = "ZenmeVex";
	}

	public static void main(String[] args) throws Exception {
		boolean https = args[0].equals("--https");
		int first = https ? 1 : 0;
		GridPortal portal = new GridPortal(3000, Arrays.copyOfRange(args, first + 1, args.length));
		int port = portal.start(Integer.parseInt(args[first]), https);
		System.out.println("GridPortal stand-in on " + (https ? "https" : "http") + "://localhost:" + port + BASE);
	}

	/** Starts serving on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (https) {
			HttpsServer secure = HttpsServer.create(address, 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			server = secure;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/* A new self-signed certificate for localhost, made with the JDK's keytool. */
	private SSLContext selfSigned() throws Exception {
		char[] password = "gridportal".toCharArray();
		File store = File.createTempFile("gridportal", ".p12");
		store.delete();
		store.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gridportal", "-keyalg", "RSA", "-validity",
				"30", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass",
				new String(password)).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return context;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String page = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
			Map<String, List<String>> params = params(ex);
			String action = param(params, "aceActionName");
			Session s = session(ex, page.equals("StartAction.do"));
			boolean open = page.matches("StartAction.do|LandingAction.do|MyZenmeVexHdrAction.do|build_num.txt|Error.jsp");
			if (!open && s.user == null) {
				ex.getResponseHeaders().add("Location", BASE + "Error.jsp");
				send(ex, 302, "text/html", "");
				return;
			}
			if (page.equals("NewUnloadResultAction.do")) {
				send(ex, 200, "application/zip", s.run.result());
				return;
			}
			boolean xml = "XML".equals(param(params, "_aceResponseType"));
			String answer = answer(page, action, params, s, xml);
			if (answer == null) {
				send(ex, 404, "text/html", html("No page " + esc(page)));
			} else {
				send(ex, 200, xml ? "text/xml" : "text/html", answer);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	private String answer(String page, String action, Map<String, List<String>> params, Session s, boolean xml)
			throws IOException {
		User u = s.user;
		switch (page) {
		case "StartAction.do":
			return html("ZenmeVex Grid Portal: please log in");
		case "Error.jsp":
			return html("Error: not logged in");
		case "build_num.txt":
			return "APIVersion=1.0\naceServer=GridPortal stand-in\n";
		case "LandingAction.do":
			return login(params, s, xml);
		case "MyZenmeVexHdrAction.do":
			s.user = null;
			return html("Logged out");
		case "MyZenmeVexAction.do":
			String tab = s.tab = param(params, "_aceActiveTab");
			if ("MyAccount".equals(tab)) {
				return account(u);
			}
			return xml ? listXml(tab, u) : list(tab, u);
		case "MyResourcesAction.do":
		case "MyJobsAction.do":
		case "MyRunsAction.do":
			String tabName = page.substring(0, page.indexOf("Action"));
			return tabAction(tabName, action, params, s, u);
		case "LoadResourceAction.do":
			Resource resource = new Resource();
			resource.owner = u.name;
			saveResource(resource, params);
			u.resources.add(resource);
			return html("Resource " + esc(resource.name) + " loaded");
		case "EditResourceAction.do":
			saveResource(s.resource, params);
			return html("Resource " + esc(s.resource.name) + " saved");
		case "ViewResource.jsp":
			return viewResource(s.resource);
		case "EditResource.jsp":
			return html("<form name=\"GridPortal_EditResourceForm\">" + esc(s.resource.name) + "</form>");
		case "CreateProgram.jsp":
		case "EditProgram.jsp":
			return jobForm(u, page.startsWith("Create") ? "j" : "pgm");
		case "CreateProgramAction.do":
			if ("Done".equals(action)) {
				Job job = new Job();
				job.owner = u.name;
				saveJob(job, "j", params, u);
				u.jobs.add(job);
			}
			return html("Job form: " + esc(action));
		case "EditProgramAction.do":
			if ("OK".equals(action)) {
				saveJob(s.job, "pgm", params, u);
			}
			return html("Job form: " + esc(action));
		case "ViewJob.jsp":
			return viewJob(s.job);
		case "RunProgram.jsp":
			return html("<p>Run 'run_" + s.run.number + "' for '" + esc(s.run.job.name)
					+ "' has been submitted; its output will be kept on ZenmeVex as 'run_" + s.run.number + ".zip'.</p>");
		case "ViewRun.jsp":
			return viewRun(s.run);
		case "NewUnloadResult.jsp":
			return html("<form name=\"GridPortal_NewUnloadResultForm\">run_" + s.run.number + ".zip</form>");
		case "DeleteResources.jsp":
		case "DeletePrograms.jsp":
		case "DeleteRuns.jsp":
			return html("Delete " + s.toDelete.size() + " selected?");
		case "DeleteResourcesAction.do":
			u.resources.removeAll(s.toDelete);
			return html("Deleted");
		case "DeleteProgramsAction.do":
			u.jobs.removeAll(s.toDelete);
			return html("Deleted");
		case "DeleteRunsAction.do":
			u.runs.removeAll(s.toDelete);
			return html("Deleted");
		case "ConfirmedPopupAction.do":
		case "transfer_control.html":
		case "transfer_control.jsp":
		case "RunProgramAction.do":
			return html("OK");
		default:
			return null;
		}
	}

	private String login(Map<String, List<String>> params, Session s, boolean xml) {
		User user = users.get(param(params, "usrNm"));
		if (user == null || !user.password.equals(param(params, "passwd"))) {
			s.user = null;
			return xml ? "<xmlresponse><state name=\"Landing\"><field name=\"msg\">Wrong Username or Password</field></state></xmlresponse>"
					: html("<p>Wrong Username or Password</p>");
		}
		s.user = user;
		if (xml) {
			return "<xmlresponse><state name=\"MyZenmeVex\"><state name=\"MySunGridHdr\"><field name=\"thisUser\">"
					+ "<field name=\"theAccount\"><field name=\"unitsAvail\">" + unitsAvailable(user)
					+ "</field><field name=\"mbytesPercent\">" + String.format("%.2f", storageMb(user) * 100 / QUOTA_MB)
					+ "</field></field></field></state></state></xmlresponse>";
		}
		return html("<h2>Welcome: " + esc(user.name) + "</h2>");
	}

	private String account(User u) {
		String[][] figures = { { "User Name", u.name }, { "Units Available", unitsAvailable(u) },
				{ "Storage Used (MB)", String.format("%.2f", storageMb(u)) } };
		StringBuilder b = new StringBuilder("<h2>General Information</h2>");
		for (String[] f : figures) {
			b.append("<div><label for=\"psLbl4\">").append(f[0]).append("</label><span id=\"psLbl4\" class=\"ConDefTxt\">")
					.append(esc(f[1])).append("</span></div>\n");
		}
		return html(b.toString());
	}

	private String unitsAvailable(User u) {
		int billed = 0;
		for (Run run : u.runs) {
			billed += Math.ceil(run.hoursUsed());
		}
		return Integer.toString(UNITS - billed);
	}

	private double storageMb(User u) {
		double mb = 0;
		for (Resource r : u.resources) {
			mb += r.data.length / 1048576.0;
		}
		return mb;
	}

	private String tabAction(String tab, String action, Map<String, List<String>> params, Session s, User u)
			throws IOException {
		if (!tab.equals(s.tab)) {
			return html("The " + tab + " tab is not open");
		}
		String[] t = tab(tab);
		List<?> items = items(tab, u);
		List<String> indices = params.getOrDefault(t[1] + "SelectedIndex", new ArrayList<>());
		List<Object> selected = new ArrayList<>();
		for (String index : indices) {
			selected.add(items.get(Integer.parseInt(index)));
		}
		Object one = selected.isEmpty() ? null : selected.get(0);
		switch (action) {
		case "AceChangeCollectionProperties":
		case "UpdateStatus":
			return list(tab, u);
		case "Delete":
			s.toDelete = selected;
			return html("Selected " + selected.size());
		case "Create":
			return html("Create");
		case "RunProgram":
			Run run = new Run();
			run.number = ++lastRun;
			run.job = (Job) one;
			run.started = System.currentTimeMillis();
			run.ends = run.started + runMillis;
			u.runs.add(run);
			s.run = run;
			return html("Submitted");
		case "Cancel":
			Run cancel = (Run) one;
			if (!cancel.running()) {
				return html("<p>run_" + cancel.number + " has ended: " + cancel.status() + "</p>");
			}
			cancel.cancelled = System.currentTimeMillis();
			return html("<p>Cancellation of run_" + cancel.number + " done</p>");
		default: // View, Edit, DownloadOut select the row
			if (one instanceof Resource) {
				s.resource = (Resource) one;
			} else if (one instanceof Job) {
				s.job = (Job) one;
			} else {
				s.run = (Run) one;
			}
			return html(esc(action));
		}
	}

	private static String[] tab(String name) {
		for (String[] t : TABS) {
			if (t[0].equals(name)) {
				return t;
			}
		}
		throw new IllegalArgumentException("No tab " + name);
	}

	private List<?> items(String tab, User u) {
		if (tab.equals("MyResources")) {
			return u.resources;
		}
		if (tab.equals("MyRuns")) {
			return u.runs;
		}
		List<Job> jobs = new ArrayList<>();
		jobs.add(global);
		jobs.addAll(u.jobs);
		return jobs;
	}

	private List<String[]> rows(String tab, User u) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (Object item : items(tab, u)) {
			rows.add(cells(item));
		}
		return rows;
	}

	/* The list columns of a resource, job or run */
	private static String[] cells(Object item) throws IOException {
		if (item instanceof Resource) {
			Resource r = (Resource) item;
			return new String[] { r.name, String.format("%.2f", r.data.length / 1048576.0),
					TYPES[Integer.parseInt(r.type)], r.sourceFile, r.description, r.owner };
		}
		if (item instanceof Job) {
			Job j = (Job) item;
			return new String[] { j.name, j.type, j.description, j.owner };
		}
		Run r = (Run) item;
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean ended = !r.running();
		return new String[] { Integer.toString(r.number), r.job.name, r.status(), String.format("%.4f", r.hoursUsed()),
				Integer.toString((int) Math.ceil(r.hoursUsed())), date.format(new Date(r.started)),
				ended ? date.format(new Date(r.end())) : "",
				Integer.toString(ended ? r.result().length : 0) };
	}

	private String list(String tab, User u) throws IOException {
		String[] t = tab(tab);
		StringBuilder b = new StringBuilder("<form name=\"" + tab + "\"><table>\n");
		List<String[]> rows = rows(tab, u);
		for (int i = 0; i < rows.size(); i++) {
			b.append("<tr><td><input type=\"checkbox\" name=\"").append(t[1]).append("SelectedIndex\" value='").append(i)
					.append("'></td>");
			for (String cell : rows.get(i)) {
				b.append("<td>").append(esc(cell)).append("</td>");
			}
			b.append("</tr>\n");
		}
		return html(b.append("</table></form>").toString());
	}

	private String listXml(String tab, User u) throws IOException {
		String[] t = tab(tab);
		StringBuilder b = new StringBuilder("<xmlresponse><state name=\"" + tab + "\"><field name=\"" + t[1] + "\">");
		List<String[]> rows = rows(tab, u);
		for (int i = 0; i < rows.size(); i++) {
			b.append("<element name=\"").append(i).append("\">");
			for (int c = 0; c < rows.get(i).length; c++) {
				String[] names = t[c + 2].split("/");
				for (String name : names) {
					b.append("<field name=\"").append(name).append("\">");
				}
				b.append(esc(rows.get(i)[c]));
				b.append("</field>".repeat(names.length));
			}
			b.append("</element>");
		}
		return b.append("</field></state></xmlresponse>").toString();
	}

	private void saveResource(Resource r, Map<String, List<String>> params) {
		r.name = param(params, "res.theName");
		r.description = param(params, "res.description");
		r.type = param(params, "res_resTypeSelectedOne");
		r.notes = param(params, "res.notes");
		String file = param(params, "_aceFilefile");
		if (file != null) {
			r.sourceFile = param(params, "_aceFilefile.filename");
			r.data = file.getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	private String viewResource(Resource r) throws IOException {
		String[] row = cells(r);
		return html("<h2>Resource Properties</h2>" + properties("Name", row[0], "Description", row[4], "Type", row[2],
				"Size (MB)", row[1], "Source File", row[3], "Notes", r.notes, "Owner", row[5])
				+ "<a href=\"#\" title='Done'>Done</a>");
	}

	private String jobForm(User u, String prefix) {
		StringBuilder b = new StringBuilder("<form name=\"GridPortal_ProgramForm\">");
		b.append("<label>Internet Access:</label><input type=\"checkbox\" name=\"").append(prefix)
				.append(".isBiDirEnabled\" value=\"1\">\n<select name=\"").append(prefix)
				.append("_theProgramResources_theResourceSelectedOne[0]\">\n");
		for (int i = 0; i < u.resources.size(); i++) {
			b.append("<option value=\"").append(i).append("\">").append(esc(u.resources.get(i).name)).append("</option>\n");
		}
		return html(b.append("</select></form>").toString());
	}

	private void saveJob(Job job, String prefix, Map<String, List<String>> params, User u) {
		job.name = param(params, prefix + ".theName");
		job.description = param(params, prefix + ".description");
		job.executable = param(params, prefix + ".executable");
		job.params = param(params, prefix + ".params");
		job.notes = param(params, prefix + ".notes");
		job.biDir = "1".equals(param(params, prefix + ".isBiDirEnabled"));
		job.resources.clear();
		job.paths.clear();
		String selected;
		for (int i = 0; (selected = param(params, prefix + "_theProgramResources_theResourceSelectedOne[" + i + "]")) != null; i++) {
			job.resources.add(u.resources.get(Integer.parseInt(selected)));
			job.paths.add(param(params, prefix + "_theProgramResources[" + i + "].path"));
		}
	}

	private String viewJob(Job j) {
		StringBuilder b = new StringBuilder("<h2>Job Properties</h2>");
		b.append(properties("Name", j.name, "Type", j.type, "Description", j.description, "Executable", j.executable,
				"Parameters", j.params, "Notes", j.notes, "Internet Access", j.biDir ? "Yes" : "No", "Owner", j.owner));
		b.append("<table id=\"pgm_theProgramResourcesCollectionTable\"><tr><th>Name</th><th>Description</th>"
				+ "<th>Path - Sort Acsending</th></tr>\n");
		for (int i = 0; i < j.resources.size(); i++) {
			b.append("<tr><td>").append(esc(j.resources.get(i).name)).append("</td><td>")
					.append(esc(j.resources.get(i).description)).append("</td><td>").append(esc(j.paths.get(i)))
					.append("</td></tr>\n");
		}
		return html(b.append("</table>").toString());
	}

	private String viewRun(Run r) throws IOException {
		String[] row = cells(r);
		StringBuilder b = new StringBuilder("<form name=\"GridPortal_ViewRunForm\">");
		b.append(properties("Run Number", row[0], "Job Name", row[1], "Status", row[2], "CPU Used", row[3],
				"CPU Billed", row[4], "Started", row[5], "Finished", row[6], "Output Size", row[7]));
		b.append("<table id=\"r_theProgram_nonTemplatedResourcesCollectionTable\"><tr><th>"
				+ "<img src=\"ViewRun.jsp_files/sort_up_nonsel.gif\">Name</th><th>Description</th></tr>\n");
		for (Resource res : r.job.resources) {
			b.append("<tr><td>").append(esc(res.name)).append("</td><td>").append(esc(res.description))
					.append("</td></tr>\n");
		}
		return html(b.append("</table></form>").toString());
	}

	private static String properties(String... labelsAndValues) {
		StringBuilder b = new StringBuilder("<table>\n");
		for (int i = 0; i < labelsAndValues.length; i += 2) {
			b.append("<tr><td><span class=\"LblLev3Txt\">").append(labelsAndValues[i]).append("</span></td><td>")
					.append(esc(labelsAndValues[i + 1])).append("</td></tr>\n");
		}
		return b.append("</table>\n").toString();
	}

	private Session session(HttpExchange ex, boolean start) {
		Session s = null;
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("JSESSIONID=([^;,\\s]+)").matcher(cookie == null ? "" : cookie);
		if (!start && m.find()) {
			s = sessions.get(m.group(1));
		}
		if (s == null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			s = new Session();
			sessions.put(id, s);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/GridPortal");
		}
		return s;
	}

	/* The query string and the url-encoded or multipart body; a file part also gives NAME.filename. */
	private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> params = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), params);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (split < 0 || !name.find()) {
					continue;
				}
				String head = part.substring(0, split);
				add(params, name.group(1), part.substring(split + 4, part.length() - 2));
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (file.find()) {
					add(params, name.group(1) + ".filename", file.group(1));
				}
			}
		} else {
			decode(body, params);
		}
		return params;
	}

	private static void decode(String encoded, Map<String, List<String>> params) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			String[] nv = pair.split("=", 2);
			add(params, URLDecoder.decode(nv[0], StandardCharsets.ISO_8859_1),
					nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.ISO_8859_1) : "");
		}
	}

	private static void add(Map<String, List<String>> params, String name, String value) {
		params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	private static String param(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String html(String body) {
		return "<html><head><title>ZenmeVex Grid Portal</title></head><body>\n" + body + "\n</body></html>";
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
