/*
 * Reads and writes a device's configuration over its HTTP web interface on port 8080. Each XML
 * reply becomes a configuration section, and each section is sent back as a query-string command.
 * start_read, start_write and reboot each set the instance's is_started flag and queue a job on
 * one shared worker thread. Every job installs a default Authenticator from the App preferences,
 * sends GET requests through get_request and reports progress to the listener. Its finally block
 * then closes the link, reports COMPLETED and clears is_started. last_result goes to -1 when a job
 * begins and to 0 only when that job completes its whole sequence.
 */
package protocols;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ntc.configurations.CS_AnalogSite;
import ntc.configurations.CS_DigitalSite;
import ntc.configurations.CS_HashMap;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import belrivio.PhyLinkProvider;

/**
 * Each instance has its own is_started and last_result. The executor is static, so jobs from all
 * instances queue on the same thread.
 */
public class DVCProtocol implements Protocol
{
	/**
	 * A single worker thread runs queued jobs one after another in submission order, never two at
	 * once.
	 */
	private final static ExecutorService service = Executors.newFixedThreadPool(1);
	/**
	 * Set on the caller's thread by the start methods. Cleared by each job's finally block or by
	 * stop(). While it is true, further start requests on this instance return without queuing
	 * anything.
	 */
	private boolean is_started               = false;
	
	/**
	 * -1 means no job has completed. Each job resets it to -1 as it begins and sets it to 0 only
	 * at its end.
	 */
	private int     last_result = -1;

	/**
	 * Missing tags read as "n/a". For example, a site with no SITE_ULAW_VOCODER tag is not equal
	 * to "0" and is classified as analog.
	 */
	private String getTextContent(Element root, String tgn)
	{
		return getTextContent(root, tgn, "n/a");
	}
	
	/**
	 * Sends a GET through URL.openStream, so the process-wide default Authenticator supplies
	 * credentials. Parses the reply as XML and returns its root element. Parser-configuration and
	 * parse errors are printed and yield null, which the read methods turn into an err_code.102
	 * IOException. The write methods ignore the result. Connection and stream failures propagate
	 * as IOException.
	 */
	private Element get_request(String url) throws IOException
	{
		// passwords and encryption keys are masked before printing
		System.out.println(url.replaceAll("(HttpPassword|key_v)=[^&]*", "$1=***"));
		try
		{
			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			// These settings keep the parser from loading external entities referenced by the
			// device's reply.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// try-with-resources closes the stream even when parse throws.
			try(InputStream stream = new URL(url).openStream())
			{
				Document doc = db.parse(stream);
			    // normalize merges adjacent text nodes, so getTextContent later returns each value
			    // whole.
			    doc.getDocumentElement().normalize();
			    return doc.getDocumentElement();
			}
		}
		catch(ParserConfigurationException | SAXException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches all descendants of root, not only direct children, and returns the text of the
	 * first match. Returns def when no element has that tag.
	 */
	private String getTextContent(Element root, String tgn, String def)
	{
		NodeList nList = root.getElementsByTagName(tgn);
		if(nList.getLength() == 0) return def;
		return nList.item(0).getTextContent();
	}

	/**
	 * Fetches the site list, then asks the device for each RoIP element's advanced settings by its
	 * EXTENSION. SITE_ULAW_VOCODER decides whether the site is saved as a digital or an analog
	 * section. Progress restarts at 0 here and rises to 1 in equal steps.
	 */
	private void readSites(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener) throws MalformedURLException, SAXException, IOException, ParserConfigurationException
	{
		double progress = 0;
		double step     = 1.0;
		
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		// setDefault is process-wide, so these credentials answer every later authentication
		// challenge in the JVM until replaced.
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});


		String url = "http://"+addr+":8080/dyn/sites.xml";
		Element root = get_request(url);
		if(root == null) throw new IOException("err_code.102");
		NodeList nList = root.getElementsByTagName("RoIP");
		int nListLength = nList.getLength();
		// With 4 RoIP elements the step is 0.25, so progress reads 0.25, 0.5, 0.75 and 1.0. With
		// none, the division gives infinity, but the loop never runs to report it.
		step /= nListLength;

		
		for (int i = 0; i<nListLength; i++)
		{
			Node n = nList.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) n;
				// A missing EXTENSION puts the literal "n/a" into the next URL.
				String id = getTextContent(e, "EXTENSION");
				url = "http://"+addr+":8080/cgi-bin/web_con.cgi?cmd=advanced_site_settings&extension="+id;
				root = get_request(url);
				if(root == null) throw new IOException("err_code.102");
				String ulaw_on = getTextContent(root, "SITE_ULAW_VOCODER");
				// Only the exact text "0" (u-law off) makes a digital site. Any other value,
				// including "n/a", gives an analog one.
				if("0".contentEquals(ulaw_on))
				{
					CS_DigitalSite s = CS_DigitalSite.newConfigurationSection(conf);
						s.setValue("site_name", getTextContent(e, "NAME"));
						String socket   = getTextContent(e, "ADDR");
						String[] socket_a = socket.split(":");
						s.setValue("site_addr", socket_a[0]);
						s.setValue("site_port", socket_a[1]);
						
						s.setValue("local_port", socket_a[1]);
						// The device's "auto" is stored as "0" and any other value is kept. port()
						// reverses this on writing, so "0" goes back out as "auto". Here a missing
						// tag is stored as "n/a".
						String r_sock = getTextContent(root, "SITE_LOCAL_PORT");
						if(!"auto".contentEquals(r_sock))
							s.setValue("local_port", r_sock);
						else
							s.setValue("local_port", "0");
					conf.saveConfigurationSection(s);
				}
				else
				{
					CS_AnalogSite s = CS_AnalogSite.newConfigurationSection(conf);
						s.setValue("site_name", getTextContent(e, "NAME"));
						String socket   = getTextContent(e, "ADDR");
						String[] socket_a = socket.split(":");
						s.setValue("site_addr", socket_a[0]);
						s.setValue("site_port", socket_a[1]);
						
						// Unlike the digital branch, a missing SITE_LOCAL_PORT becomes "0" here.
						String r_sock = getTextContent(root, "SITE_LOCAL_PORT", "0");
						if(!"auto".contentEquals(r_sock))
							s.setValue("local_port", r_sock);
						else
							s.setValue("local_port", "0");
						
						// SITE_SRC_ID and SITE_GRP_ID are stored as src_id and dst_id. writeSites
						// sends them back as src_id and grp_id.
						s.setValue("src_id", getTextContent(root, "SITE_SRC_ID", "0"));
						s.setValue("dst_id", getTextContent(root, "SITE_GRP_ID", "0"));
					conf.saveConfigurationSection(s);
				}

				// Progress advances only for element nodes.
				progress += step;
				listener.new_progress(progress);
			}
		}
	}


	//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=enc_keys&action=read
	private void readKeys(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener) throws MalformedURLException, SAXException, IOException, ParserConfigurationException
	{
		// Reads the encryption key table. Each KEY element becomes an enc_key section holding its
		// ID, its VAL and key_len, the character count of VAL. For example, a 32-character VAL
		// stores key_len "32". Progress restarts at 0 and reaches 1 after the last key.
		double progress = 0;
		double step     = 1.0;
		
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?cmd=enc_keys&action=read";
		Element root = get_request(url);
		if(root == null) throw new IOException("err_code.102");
		NodeList nList = root.getElementsByTagName("KEY");
		int nListLength = nList.getLength();
		// With zero KEY elements this gives infinity, but the loop body never runs.
		step /= nListLength;
		
		for (int i = 0; i<nListLength; i++)
		{
			Node n = nList.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) n;
				String id = getTextContent(e, "ID");

				if(id!=null)
				{
					String val = getTextContent(e, "VAL");
					if(val!=null)
					{
						CS_HashMap s = new CS_HashMap();
						s.setType("enc_key");
						s.setValue("key_id", id);
						s.setValue("key_v", val);
						s.setValue("key_len", "" + val.length());
						conf.saveConfigurationSection(s);
						progress += step;
						listener.new_progress(progress);
					}
				}
			}
		}		
	}
	
	
	
	//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=general_settings
	private void readGeneralSettings(PhyLinkProvider phy_link, Configuration conf) throws MalformedURLException, SAXException, IOException, ParserConfigurationException
	{
		// Fills a net_access_sets section (IP, gateway, mask, HTTP login and password, MAC) and a
		// radio_info section holding the firmware version. Missing tags are saved as "n/a".
		// writeGeneralSettings later reads the same keys from net_access_sets.
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?cmd=general_settings";
		Element root = get_request(url);
		if(root == null) throw new IOException("err_code.102");
		ConfigurationSection cs = new CS_HashMap();
		cs.setType("net_access_sets");
			cs.setValue("ip_address", getTextContent(root, "IP_ADDR"));
			cs.setValue("gw_address", getTextContent(root, "GATEWAY"));
			cs.setValue("new_mask",   getTextContent(root, "MASK"));
			cs.setValue("login",      getTextContent(root, "HTTP_USERNAME"));
			cs.setValue("password",   getTextContent(root, "HTTP_PASSWORD"));
			cs.setValue("mac_addr",   getTextContent(root, "MAC_ADDR"));
			
		ConfigurationSection sec = new CS_HashMap();
		sec.setType("radio_info");
			sec.setValue("fw_ver", getTextContent(root, "SOFT_VERSION"));
		// Both sections are saved only after every tag has been read.
		conf.saveConfigurationSection(cs);
		conf.saveConfigurationSection(sec);
	}

	//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=dmr_settings
	private void readDigitalStreamSettings(PhyLinkProvider phy_link, Configuration conf) throws MalformedURLException, SAXException, IOException, ParserConfigurationException
	{
		// Reads the channel 0 DMR timeslot, zone and privacy mode into one dmr_dvc_setts section.
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?cmd=dmr_settings";
		Element root = get_request(url);
		if(root == null) throw new IOException("err_code.102");
		ConfigurationSection cs = new CS_HashMap();
		cs.setType("dmr_dvc_setts");
			// device timeslot "1" is stored as "2", anything else as "1"
			String ts = getTextContent(root, "CH0_DMR_TIMESLOT");
			// writeDMRSettings maps stored "2" back to "1". So device 1 is stored as 2 and returns
			// as 1, while device 0 is stored as 1 and returns as 0.
			if(ts!=null && ts.contentEquals("1"))
				cs.setValue("ch0_dmr_timeslot", "2");
			else
				cs.setValue("ch0_dmr_timeslot", "1");
			cs.setValue("ch0_dmr_zone_id", getTextContent(root, "CH0_DMR_ZONE_ID"));
			cs.setValue("ch0_dmr_privacy", getTextContent(root, "CH0_DMR_PRIVACY_MODE"));
		conf.saveConfigurationSection(cs);
	}
	
	
	/**
	 * Clears conf, then reads general, DMR, sites and keys, reporting 0, 0.1 and 0.2 before
	 * readSites and readKeys each report their own 0-to-1 run. An exception skips the remaining
	 * steps and leaves the sections saved so far in conf. Only IOException messages reach the
	 * listener through set_msg.
	 */
	private void doRead(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener)
	{
		try
		{
			// Asks the JDK's URL connections to give up connecting after 5000 ms.
			System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
			listener.new_progress(0.0);
			// Clearing first makes the read replace the previous configuration rather than merge
			// into it.
			conf.clear();
			Thread.sleep(100);
			
			readGeneralSettings(phy_link, conf);
			listener.new_progress(0.1);
			
			readDigitalStreamSettings(phy_link, conf);
			listener.new_progress(0.2);

			readSites(phy_link, conf, listener);
			readKeys(phy_link, conf, listener);
			last_result = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The finally block runs on success, after each caught exception and for uncaught
			// runtime exceptions too, so is_started is always released.
			phy_link.close();
			listener.new_progress(ProgressListener.COMPLETED);
			is_started = false;
		}
	}

	/**
	 * Uses the first net_access_sets section in the set's iteration order and returns without a
	 * request when there is none. Absent values fall back to the literals given. The device's
	 * reply is ignored.
	 */
	private void writeGeneralSettings(Configuration conf) throws MalformedURLException, IOException
	{
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		Set<ConfigurationSection> sections = conf.getConfigurationSections("net_access_sets");
		if(sections.isEmpty()) return;
		ConfigurationSection cs = (ConfigurationSection)sections.toArray()[0];

		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
		url += "cmd=general_settings";
		url += "&ipAddr="+cs.getValueString("ip_address", "10.100.100.200");
		url += "&mask="+cs.getValueString("new_mask", "255.255.255.0");
		url += "&gateIpAddr="+cs.getValueString("gw_address", "10.100.100.1");
		// Only the MAC's colons are percent-encoded, so "00:1F" is sent as "00%3A1F". The IP
		// fields go out unencoded, while the login and password pass through URLEncoder as UTF-8.
		url += "&macAddr="+cs.getValueString("mac_addr", "00:1F:2F:21:00:01").replace(":", "%3A");
		url += "&HttpUsername="+URLEncoder.encode(cs.getValueString("login", "roip"), StandardCharsets.UTF_8);
		url += "&HttpPassword="+URLEncoder.encode(cs.getValueString("password", "admin"), StandardCharsets.UTF_8);
		// These fixed values are sent on every write and do not come from conf. HttpPort matches
		// the 8080 that every URL here uses.
		url += "&dns1IpAddr=8.8.8.8&dns2IpAddr=8.8.8.8&VoteTimeMs=400&QualityReVoteLevel=120&RssiMinLevel=80&HttpPort=8080&logLevel=ERROR";
		get_request(url);
	}
	
	/**
	 * Uses the first dmr_dvc_setts section, returning when there is none, and sends the timeslot,
	 * zone and privacy mode for channel 0.
	 */
	private void writeDMRSettings(Configuration conf) throws MalformedURLException, IOException
	{
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		Set<ConfigurationSection> sections = conf.getConfigurationSections("dmr_dvc_setts");
		if(sections.isEmpty()) return;
		ConfigurationSection cs = (ConfigurationSection)sections.toArray()[0];

		// An absent timeslot defaults to "0", which is not "2" and so is sent as 0.
		String ts = cs.getValueString("ch0_dmr_timeslot", "0");
		
		//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=dmr_settings&ch0_dmr_timeslot=&ch0_dmr_zone_id=&ch0_dmr_privacy_mode=off
		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
		url += "cmd=dmr_settings";
		// stored timeslot "2" is sent as "1", anything else as "0"
		if(ts!=null && ts.contentEquals("2"))	url += "&ch0_dmr_timeslot=1";
		else									url += "&ch0_dmr_timeslot=0";
		url += "&ch0_dmr_zone_id="+cs.getValueString("ch0_dmr_zone_id", "0");
		// Sends back the value readDigitalStreamSettings stored from CH0_DMR_PRIVACY_MODE. Zone
		// and privacy values are not URL-encoded.
		url += "&ch0_dmr_privacy_mode="+cs.getValueString("ch0_dmr_privacy", "0");
		get_request(url);
	}
	
	/**
	 * Converts a stored local port to the device's form. "0" becomes "auto" and any other integer
	 * is returned unchanged, so "5000" stays "5000". Non-numeric text such as "auto" or "n/a"
	 * makes parseInt throw. The stack trace is printed and "auto" is returned.
	 */
	static String port(String v)
	{
		try
		{
			int i = Integer.parseInt(v);
			if(i==0) return "auto";
				return v;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "auto";
	}
	
	/**
	 * Deletes every site on the device, then re-adds each digital and analog section in ascending
	 * site_id order. Every site gets an add_site request followed by an advanced_site_settings
	 * request, and progress advances by one equal step per site.
	 */
	private void writeSites(Configuration conf, ProgressListener listener) throws MalformedURLException, SAXException, IOException, ParserConfigurationException, InterruptedException
	{
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});

		ArrayList<ConfigurationSection> sections = new ArrayList<>();
		Set<ConfigurationSection> d_channs = conf.getConfigurationSections("digital_site_setts");
		Set<ConfigurationSection> a_channs = conf.getConfigurationSections("analog_site_setts");
		
		// Deleting first leaves the device with exactly the configured sites. The 300 ms pause
		// precedes the first add.
		get_request("http://"+addr+":8080/cgi-bin/web_con.cgi?cmd=sites&action=del_all");
		Thread.sleep(300);
		
		sections.addAll(d_channs);
		sections.addAll(a_channs);
		
		double progress = 0;
		// For 3 sites the step is 1/3, so progress reads about 0.33, 0.67 and 1.0. With none, the
		// loop never runs.
		double prog_step = 1.0/(d_channs.size()+a_channs.size());
		

		// Sorts numerically, treating a missing site_id as 1. A non-numeric site_id makes parseInt
		// throw NumberFormatException out of the sort.
		sections.sort((c1, c2) -> {
			int id1 = Integer.parseInt(c1.getValueString("site_id", "1"));
			int id2 = Integer.parseInt(c2.getValueString("site_id", "1"));
			
			return (id1<id2 ? -1 : (id1==id2 ? 0 : 1)); 
		});
		
		for(ConfigurationSection cs:sections)
		{
			// Any section whose section_type is not exactly digital_site_setts, including one
			// without it, takes the analog path.
			if("digital_site_setts".contentEquals(cs.getValueString("section_type", "")))
			{
				//http://10.100.100.202:8080/cgi-bin/web_con.cgi?cmd=sites&action=add_site&extension=10&name=SITE10&remoteSocket=10.100.100.100%3A20010&localPort=0&rx=1&tx=1&console=1&rssi=200
				String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
				url += "cmd=sites";
				url += "&action=add_site";
				url += "&extension="+cs.getValueString("site_id", "1");
				// The name is URL-encoded and defaults to "S " plus the id, so id 7 is sent as
				// "S+7".
				url += "&name="+URLEncoder.encode(cs.getValueString("site_name", "S " + cs.getValueString("site_id", "1")), StandardCharsets.UTF_8);
				// Host and port are joined with an encoded colon (%3A).
				url += "&remoteSocket="+cs.getValueString("site_addr", "10.100.100.100")+"%3A"+cs.getValueString("site_port", "1221");
				url += "&localPort="+port(cs.getValueString("local_port", "auto"));
				url += "&rx=1&tx=1&console=1&rssi=200";
				// The 100 ms pauses space the requests sent to the device.
				Thread.sleep(100);
				get_request(url);
				Thread.sleep(100);
				
				// Configures the extension just added. Digital sites send group and source ids of
				// 0 and enable only the DMR vocoder. The ulaw_vocoder=0 setting is what readSites
				// checks to read the site back as digital.
				url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
				url += "cmd=advanced_site_settings";
				url += "&extension="+cs.getValueString("site_id", "1");
				url += "&name="+URLEncoder.encode(cs.getValueString("site_name", "S " + cs.getValueString("site_id", "1")), StandardCharsets.UTF_8);
				url += "&cli_socket="+cs.getValueString("site_addr", "10.100.100.100")+"%3A"+cs.getValueString("site_port", "1221");
				url += "&lport="+port(cs.getValueString("local_port", "auto"));
				url += "&grp_id=0";
				url += "&src_id=0";
				url += "&rx_on=1&tx_on=1&console=1&fix_rssi=200";
				url += "&ulaw_vocoder=0&alaw_vocoder=0&gsm_vocoder=0&speex_vocoder=0&trans_pcm_vocoder=0&p25_vocoder=0&dpmr_vocoder=0&dmr_vocoder=1";
				get_request(url);
			}
			else 
			{
				String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
				url += "cmd=sites";
				url += "&action=add_site";
				url += "&extension="+cs.getValueString("site_id", "1");
				url += "&name="+URLEncoder.encode(cs.getValueString("site_name", "S " + cs.getValueString("site_id", "1")), StandardCharsets.UTF_8);
				url += "&remoteSocket="+cs.getValueString("site_addr", "10.100.100.100")+"%3A"+cs.getValueString("site_port", "1221");
				url += "&localPort="+port(cs.getValueString("local_port", "auto"));
				url += "&rx=1&tx=1&console=1&rssi=200";
				Thread.sleep(100);
				get_request(url);
				Thread.sleep(100);
								
				//http://10.100.100.200:8080/cgi-bin/web_con.cgi?cmd=advanced_site_settings&extension=0&name=SITE999&cli_socket=10.100.100.100%3A21010&lport=auto&grp_id=1&src_id=1111&rx_on=1&tx_on=1&console=1&fix_rssi=200&ulaw_vocoder=1&alaw_vocoder=0&gsm_vocoder=0&speex_vocoder=0&trans_pcm_vocoder=0&p25_vocoder=0&dpmr_vocoder=0&dmr_vocoder=0
				url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
				url += "cmd=advanced_site_settings";
				url += "&extension="+cs.getValueString("site_id", "1");
				url += "&name="+URLEncoder.encode(cs.getValueString("site_name", "S " + cs.getValueString("site_id", "1")), StandardCharsets.UTF_8);
				url += "&cli_socket="+cs.getValueString("site_addr", "10.100.100.100")+"%3A"+cs.getValueString("site_port", "1221");
				url += "&lport="+port(cs.getValueString("local_port", "auto"));
				// Analog sites send their stored dst_id and src_id and enable the u-law vocoder,
				// so readSites reads them back as analog.
				url += "&grp_id="+cs.getValueString("dst_id", "0");
				url += "&src_id="+cs.getValueString("src_id", "0");
				url += "&rx_on=1&tx_on=1&console=1&fix_rssi=200";
				url += "&ulaw_vocoder=1&alaw_vocoder=0&gsm_vocoder=0&speex_vocoder=0&trans_pcm_vocoder=0&p25_vocoder=0&dpmr_vocoder=0&dmr_vocoder=0";
				get_request(url);
			}
			
			progress += prog_step;
			listener.new_progress(progress);
		}
	}

	/**
	 * A key_v containing "*" sends action keep for its id. Any other value sends action write with
	 * key_v unencoded in the query. get_request masks it only when printing.
	 */
	private void writeEncKey(ConfigurationSection sec, String addr) throws IOException, InterruptedException
	{
		// masked keys ("*") are kept on the device unchanged
		if(sec.getValue("key_v").contains("*"))
		{
			String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
			url += "cmd=enc_keys";
			url += "&action=keep";
			url += "&id="+sec.getValue("key_id");
			Thread.sleep(100);
			get_request(url);
		}
		else
		{
			String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
			url += "cmd=enc_keys";
			url += "&action=write";
			url += "&id="+sec.getValue("key_id");
			url += "&key_v="+sec.getValue("key_v");
			Thread.sleep(100);
			get_request(url);
		}
	}

	/**
	 * Returns the passed progress unchanged when no job is running. With keys present it sends
	 * w_init, then each key, then flush. With none it sends removeall, then flush. Each key adds
	 * step to progress only when a listener is given, and the updated progress is returned.
	 */
	private double writeEncKeys(Configuration conf, ProgressListener listener, double progress, double step) throws IOException, InterruptedException
	{
		if(!is_started) return progress;
		
		final String addr = App.get("con_address", "10.100.100.200");
		final String login = App.get("con_login", "roip");
		final String pwd = App.get("con_password", "admin");
		
		Authenticator.setDefault (new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication()
		    {
		        return new PasswordAuthentication(login, pwd.toCharArray());
		    }
		});
		
		
		Set<ConfigurationSection> keys = conf.getConfigurationSections("enc_key");
		
		if(!keys.isEmpty())
		{
			System.out.print("enc_keys w_init\n");
			String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
			url += "cmd=enc_keys";
			url += "&action=w_init";
			get_request(url);
			Thread.sleep(100);
			for(ConfigurationSection sec:keys)
			{
				writeEncKey(sec, addr);
				if(null!=listener)
				{
					progress += step;
					listener.new_progress(progress);
				}
				// Checking after each key lets stop() take effect between keys. The flush below is
				// still sent after such a break.
				if(!is_started) break;
			}
		}
		else
		{
			//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=enc_keys&action=removeall
			System.out.print("enc_keys removeall\n");
			String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
			url += "cmd=enc_keys";
			url += "&action=removeall";
			Thread.sleep(100);
			get_request(url);
		}
		
		//http://10.100.100.232:8080/cgi-bin/web_con.cgi?cmd=enc_keys&action=flush
		System.out.print("enc_keys flush\n");
		String url = "http://"+addr+":8080/cgi-bin/web_con.cgi?";
		url += "cmd=enc_keys";
		url += "&action=flush";
		get_request(url);
		Thread.sleep(100);
		return progress;
	}

	/**
	 * Writes general and DMR settings, then sites, then keys, reporting progress in units of
	 * prog_step. writeSites reports its own 0-to-1 run, and writeEncKeys continues from the value
	 * reached after the general settings. Only IOException messages reach the listener.
	 */
	private void doWrite(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener)
	{
		double progress = 0;
		try
		{
			System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
			// The step comes from (digital + analog + keys) * 2 + 2. For example, 2 digital, 1
			// analog and 3 keys give 6 * 2 + 2 = 14, a step of 1/14, about 0.071.
			double prog_step = conf.getConfigurationSections("digital_site_setts").size();
			prog_step       += conf.getConfigurationSections("analog_site_setts").size();
			prog_step       += conf.getConfigurationSections("enc_key").size();
			prog_step        = prog_step*2+2;
			prog_step        = 1.0/prog_step;
			listener.new_progress(0.0);
			
			Thread.sleep(100);
			
			writeGeneralSettings(conf);
			writeDMRSettings(conf);
			progress += prog_step;
			listener.new_progress(progress);
			
			writeSites(conf, listener);
			
			writeEncKeys(conf, listener, progress, prog_step);
			

			// a stop() skips the keys, so the write is then no success
			if(is_started) last_result = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// As in doRead, this always runs, so the link is closed and the instance can start
			// again.
			phy_link.close();
			listener.new_progress(ProgressListener.COMPLETED);
			is_started = false;
		}
	}

	/**
	 * Check-and-set happens on the caller's thread. A call made while this instance's job is
	 * marked running returns silently.
	 */
	@Override
	public void start_write(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener)
	{
		if(is_started) return;
		is_started = true;
		
		service.execute(() -> {
			// last_result is reset inside the task, so until the task begins, getLastResult still
			// reports the previous job's value.
			last_result = -1;
			doWrite(phy_link, conf, listener);
		});
	}

	/**
	 * Same guard and queuing as start_write, but runs doRead.
	 */
	@Override
	public void start_read(PhyLinkProvider phy_link, Configuration conf, ProgressListener listener)
	{
		if(is_started) return;
		is_started = true;
		
		service.execute(() -> {
			last_result = -1;
			doRead(phy_link, conf, listener);
		});
	}

	/**
	 * Only clears the flag. doRead never checks it, while doWrite checks it only at the start of
	 * writeEncKeys, between keys and before setting last_result.
	 */
	@Override
	public void stop()
	{
		is_started = false;
	}

	/**
	 * True whenever the flag is clear, including right after stop() while the worker may still be
	 * busy.
	 */
	@Override
	public boolean isStopped()
	{
		return !is_started;
	}

	/**
	 * -1 while a job runs or after a failed job, and 0 after the last job completed.
	 */
	@Override
	public int getLastResult()
	{
		return last_result;
	}

	/**
	 * Sends the reboot command and ignores the reply. Progress reads 0, then 1 once the request
	 * returns, then COMPLETED. last_result becomes 0 only when no IOException occurs. The finally
	 * block releases the link and the flag as in the other jobs.
	 */
	private void doReboot(PhyLinkProvider phy_link, ProgressListener listener)
	{
		listener.new_progress(0.0);
		
		try
		{
			System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
			final String addr = App.get("con_address", "10.100.100.200");
			final String login = App.get("con_login", "roip");
			final String pwd = App.get("con_password", "admin");
			listener.new_progress(0.0);
			
			Authenticator.setDefault (new Authenticator() {
			    @Override
			    protected PasswordAuthentication getPasswordAuthentication()
			    {
			        return new PasswordAuthentication(login, pwd.toCharArray());
			    }
			});
	
			//http://10.100.100.202:8080/cgi-bin/reboot.cgi?cmd=reboot
			String url = "http://"+addr+":8080/cgi-bin/reboot.cgi?cmd=reboot";
			get_request(url);
			listener.new_progress(1.0);
			last_result = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			listener.set_msg(e.getMessage());
		}
		finally
		{
			phy_link.close();
			listener.new_progress(ProgressListener.COMPLETED);
			is_started = false;
		}
	}

	/**
	 * Same guard and queuing as the start methods, running doReboot.
	 */
	public void reboot(PhyLinkProvider phy_link, ProgressListener listener)
	{
		if(is_started) return;
		is_started = true;
	
		service.execute(() -> {
			last_result = -1;
			doReboot(phy_link, listener);
		});
	}
}
