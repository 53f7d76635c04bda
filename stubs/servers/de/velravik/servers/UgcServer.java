// Stand-in for the company account server (setting server_ugc), which can't be had.
package de.velravik.servers;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The company account server: a company has accounts (e-mail, password), a number of device
 * licences, an expiry date, the map data sets it may use and files for its drivers (banner,
 * splash, car icon, POIs). A login (/ugcLogin.htm?email=&amp;passwd=&amp;appId=&amp;deviceId=) answers
 * JSON with a message code (mc-1002 logged in, mc-10 wrong password, mc-11 unknown user, mc-18 no
 * licence left for another device) and the company's data; a device logged in keeps its licence.
 * The company's files are a data set (/ugcProxy.htm?userName=&amp;pwd=&amp;appId=): without "file=" it
 * lists them ("path size" lines), with it it sends one. Both paths are those right under the
 * address it is mounted at.
 */
public class UgcServer extends LocalServer {

	/** A company: its id, name, expiry date, data sets, licences and files. */
	public static final class Company {
		public final String id, name, expiryDate, allowedData;
		public final int licences;
		public final List<String> devices = new ArrayList<String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		Company(String id, String name, String expiryDate, String allowedData, int licences) {
			this.id = id;
			this.name = name;
			this.expiryDate = expiryDate;
			this.allowedData = allowedData;
			this.licences = licences;
		}
	}

	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final Map<String, Company> companies = new LinkedHashMap<String, Company>();
	private String path = "";

	public synchronized Company addCompany(String id, String name, String expiryDate, String allowedData, int licences) {
		Company company = new Company(id, name, expiryDate, allowedData, licences);
		companies.put(id, company);
		return company;
	}

	public synchronized void addAccount(String email, String password, String companyId) {
		accounts.put(email, new String[] { password, companyId });
	}

	@Override
	public <T extends LocalServer> T mountAt(String settingUrl) throws IOException {
		path = URI.create(settingUrl).getPath().replaceAll("/$", "");
		return super.mountAt(settingUrl);
	}

	@Override
	protected synchronized Response serve(Request r) {
		if (r.path.equals(path + "/ugcLogin.htm")) {
			String[] account = accounts.get(r.param("email"));
			if (account == null)
				return json("{\"message\":\"mc-11\"}");
			if (!account[0].equals(r.param("passwd")))
				return json("{\"message\":\"mc-10\"}");
			Company company = companies.get(account[1]);
			String device = r.param("deviceId");
			if (!company.devices.contains(device)) {
				if (company.devices.size() >= company.licences)
					return json("{\"message\":\"mc-18\"}");
				company.devices.add(device);
			}
			return json("{\"message\":\"mc-1002\",\"companyId\":\"" + company.id + "\",\"companyName\":\"" + company.name
					+ "\",\"expiryDate\":\"" + company.expiryDate + "\",\"allowedData\":\"" + company.allowedData
					+ "\",\"additionalFreeLicenseAvailable\":\"" + (company.devices.size() < company.licences) + "\"}");
		}
		if (r.path.equals(path + "/ugcProxy.htm")) {
			String[] account = accounts.get(r.param("userName"));
			if (account == null || !account[0].equals(r.param("pwd")))
				return text(403, "not logged in");
			Company company = companies.get(account[1]);
			String file = r.param("file");
			if (file != null)
				return company.files.containsKey(file) ? bytes(company.files.get(file)) : text(404, "no file " + file);
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, byte[]> f : company.files.entrySet())
				list.append(f.getKey()).append(' ').append(f.getValue().length).append('\n');
			return new Response(200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
		}
		return text(404, "unknown " + r.path);
	}
}
