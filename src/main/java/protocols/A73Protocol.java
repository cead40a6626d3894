/*
 * Writes a Configuration into a radio, or reads one back out of it, by exchanging line-based text
 * commands over a PhyLinkProvider. start_write and start_read set the shared is_started flag and
 * queue doWrite or doRead on a single-thread executor. Each run opens the port, confirms that a
 * command prompt answers with a high enough version, then works through the configuration sections
 * in a fixed order. A write sends one "cmd_..." line per item and waits for the echoed command
 * name with "Ok". A read sends "cmd_... read" and parses comma-separated key:value lines until a
 * terminator line. Progress and error messages go to a ProgressListener, and last_result records
 * whether the run completed.
 */
package protocols;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ntc.configurations.CS_Channel;
import ntc.configurations.CS_Contact;
import ntc.configurations.CS_HashMap;
import ntc.configurations.CS_Roamlist;
import ntc.configurations.CS_RxList;
import ntc.configurations.CS_Scanlist;
import ntc.configurations.CS_Zone;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.configurations.ConfigurationUtils;
import ntc.prefs.App;
import ntc.radio.Radio;

import belrivio.PhyLinkProvider;

/**
 * Subclasses can extend the channel and settings lines through the two hooks below, and can
 * replace the rx list stages.
 */
public class A73Protocol implements Protocol {

	/**
	 * Compared with the version reply after its dots are removed, so a reply such as "1.00.00"
	 * yields 10000 and just passes.
	 */
	static final private int min_version = 10000;
	/**
	 * Shared by every instance and backed by one worker thread, so a read or write queued behind
	 * another starts only after the first finishes.
	 */
	static final protected ExecutorService service = Executors.newFixedThreadPool(1);

	/**
	 * Maps the configuration keys of a channel section to the short keys the radio uses in channel
	 * replies. readChannels walks this map, while writeChannel spells the same short keys out
	 * literally, so the two must change together.
	 */
	private static final Map<String, String> dicti = new HashMap<String, String>();

	/**
	 * Set by start_write and start_read, cleared by stop() from another thread and by the worker
	 * when it finishes. It is volatile so the worker's loops see a stop() without delay.
	 */
	protected volatile boolean is_started = false;
	/**
	 * -1 until a run succeeds, and 0 after a completed read or write.
	 */
	protected int last_result = -1;

	static {
		dicti.put("chan_id", "ch");
		dicti.put("chan_name", "name");
		dicti.put("mode", "mode");
		dicti.put("rx_freq", "rxf");
		dicti.put("tx_freq", "txf");
		dicti.put("power", "pow");
		dicti.put("sql", "sql");
		dicti.put("rx_pl_dpl", "rpldpl");
		dicti.put("tx_pl_dpl", "tpldpl");
		dicti.put("band", "band");
		dicti.put("analog_polit", "apol");
		dicti.put("rx_cc", "rcc");
		dicti.put("tx_cc", "tcc");
		dicti.put("ts", "ts");
		dicti.put("digital_polit", "dpol");
		dicti.put("rx_list", "rlist");
		dicti.put("tx_contact", "tcont");
		dicti.put("tot", "tot");
		dicti.put("roam_list", "roamlist");
	}

	/**
	 * Protected, so instances come from subclasses or from within the package.
	 */
	protected A73Protocol() {
	}

	/**
	 * Reads lines until one contains cmd, skipping other output on the way, then requires that
	 * line to contain "Ok" or throws err_code.102. Each read waits up to 5000 ms. The first three
	 * timeouts count attempts down from 3 to 0, and the fourth timeout throws err_code.101.
	 * Timeouts need not be consecutive, because attempts is never reset.
	 */
	protected void check_answer(PhyLinkProvider phy_link, String cmd) throws IOException {
		int attempts=3;
		String answ;
		do {
			answ = phy_link.read(5000);
			if (null == answ) {
				if(0==attempts) {
					throw new IOException("err_code.101");
				}
				else {
					attempts--;
				}
			}
			else {
				System.out.print(answ);
				if (answ.contains(cmd)){
					break;
				}
			}
		} while (true);
		// answ is non-null here, because the loop only exits through the break on a line
		// containing cmd.
		if (!answ.contains("Ok")) {
			throw new IOException("err_code.102");
		}
	}

	protected String get_answer(PhyLinkProvider phy_link) throws IOException {
		return get_answer(phy_link, 5000);
	}

	/**
	 * Unlike check_answer, a single timeout throws err_code.101 at once. The read loops below rely
	 * on this to end a stalled exchange.
	 */
	private String get_answer(PhyLinkProvider phy_link, int tmt_ms) throws IOException {
		String answ = phy_link.read(tmt_ms);
		if (null == answ) {
			throw new IOException("err_code.101");
		}
		System.out.print(answ);
		return answ;
	}

	/**
	 * Sends a bare newline to provoke a "Syntax error" reply, which shows that a command prompt is
	 * listening, and then asks for the version. Up to five newlines are tried, and a reply without
	 * "Syntax error" leads to another try. A 1000 ms timeout throws from get_answer and ends the
	 * whole attempt. After five non-matching replies it returns false, which callers turn into
	 * err_code.103.
	 */
	protected boolean syncExchange(PhyLinkProvider phy_link) throws IOException {
		String answer;
		for (int i = 0; i < 5; i++) {
			phy_link.write("\n");
			answer = get_answer(phy_link, 1000);
			if (null != answer && answer.contains("Syntax error")) {
				phy_link.write("cmd_ver\n");
				answer = get_answer(phy_link, 1000);
				// Stripping the dots and the CRLF turns, for example, "1.02.03\r\n" into "10203"
				// for parsing.
				answer = answer.replaceAll("\\.", "");
				answer = answer.replaceAll("\r\n", "");
				int ver = 0;
				// An unparsable reply leaves ver at 0, which then fails the minimum-version check.
				try {
					ver = Integer.parseInt(answer);
				} catch (Exception ex) {ex.printStackTrace();}
				if (A73Protocol.min_version > ver) {
					throw new IOException(
							"Incorrect radio software version: " + ver + " required: " + A73Protocol.min_version);
				}
				System.out.println("Radio software version: " + ver);
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for the licence id, which must be exactly 32 characters once CRLF is removed. Its last
	 * eight characters hold the low and high band edges as two 4-digit hex numbers in MHz.
	 */
	private void checkRadioBand(PhyLinkProvider phy_link) throws IOException {
		phy_link.write("cmd_lic id\n");
		String answer;
		answer = get_answer(phy_link, 1000);
		// The second read consumes the trailing Ok line, so it is not taken as the reply to the
		// next command.
		get_answer(phy_link, 1000); // Get Ok
		answer = answer.replaceAll("\r\n", "");
		if (answer.length() != 32) {
			throw new IOException("err_code.102");
		}
		// For example, characters 24..27 "0190" give 0x190 = 400, so f_low is 400000000 Hz. Both
		// edges must exactly equal the radio descriptor's edges, or err_code.1004 is thrown.
		int f_low = Integer.parseInt(answer.subSequence(24, 28).toString(), 16) * 1000000;
		int f_high = Integer.parseInt(answer.subSequence(28, 32).toString(), 16) * 1000000;
		// Check band
		if (Radio.getDescriptor().getFreqLow() != f_low) {
			throw new IOException("err_code.1004");
		}
		if (Radio.getDescriptor().getFreqHigh() != f_high) {
			throw new IOException("err_code.1004");
		}
	}

	/**
	 * Appends "p=value " with a trailing space, so several calls chain into one line. A missing
	 * key is sent as -1, and spaces become underscores because the fields of a line are separated
	 * by spaces. For example, station_name "Base One" gives "station_name=Base_One ".
	 */
	protected void addParameter(StringBuilder sb, ConfigurationSection sec, String p) {
		sb.append(p);
		sb.append("=");
		sb.append(sec.getValueString(p, "-1").replaceAll(" ", "_"));
		sb.append(" ");		
	}

	/**
	 * Appends keys a derived protocol adds to a channel, main or digital settings line. The A73
	 * sends none.
	 */
	protected void addMoreParameters(StringBuilder sb, ConfigurationSection sec) {
	}

	/**
	 * Takes keys a derived protocol adds from a channel or settings reply. The A73 reads none.
	 */
	protected void transferMore(Map<String, String> from, ConfigurationSection to) {
	}
	
	/**
	 * Builds one "cmd_chans" line from the fixed short keys, sends it and waits for the "chans"
	 * Ok. Unlike addParameter, it supplies no default for an absent key.
	 */
	private void writeChannel(PhyLinkProvider phy_link, ConfigurationSection sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd_chans ");
		// ChannelId
		sb.append("ch");
		sb.append("=");
		sb.append(sec.getValue("chan_id"));
		sb.append(" ");
		// Channel name
		sb.append("name");
		sb.append("=");
		sb.append(sec.getValue("chan_name").replaceAll(" ", "_"));
		sb.append(" ");
		// Mode
		sb.append("mode");
		sb.append("=");
		sb.append(sec.getValue("mode"));
		sb.append(" ");
		// Distinguish RX frequency
		sb.append("rxf");
		sb.append("=");
		// Dots are removed from the frequencies, so "446.00625" is sent as "44600625". The number
		// of digits after the dot therefore sets the value the radio receives.
		sb.append(sec.getValue("rx_freq").replace(".", ""));
		sb.append(" ");
		// Distinguish TX frequency
		sb.append("txf");
		sb.append("=");
		sb.append(sec.getValue("tx_freq").replace(".", ""));
		sb.append(" ");
		// TX power
		sb.append("pow");
		sb.append("=");
		sb.append(sec.getValue("power"));
		sb.append(" ");
		// Squelch
		sb.append("sql");
		sb.append("=");
		sb.append(sec.getValue("sql"));
		sb.append(" ");
		// TOT
		sb.append("tot");
		sb.append("=");
		sb.append(sec.getValue("tot"));
		sb.append(" ");
		// RX PL/DPL
		sb.append("rpldpl");
		sb.append("=");
		sb.append(sec.getValue("rx_pl_dpl"));
		sb.append(" ");
		// TX PL/DPL
		sb.append("tpldpl");
		sb.append("=");
		sb.append(sec.getValue("tx_pl_dpl"));
		sb.append(" ");
		// BandWidth
		sb.append("band");
		sb.append("=");
		sb.append(sec.getValue("band"));
		sb.append(" ");
		// AnalogPolitic
		sb.append("apol");
		sb.append("=");
		sb.append(sec.getValue("analog_polit"));
		sb.append(" ");
		// RX CC
		sb.append("rcc");
		sb.append("=");
		sb.append(sec.getValue("rx_cc"));
		sb.append(" ");
		// TX CC
		sb.append("tcc");
		sb.append("=");
		sb.append(sec.getValue("tx_cc"));
		sb.append(" ");
		// Time slot
		sb.append("ts");
		sb.append("=");
		sb.append(sec.getValue("ts"));
		sb.append(" ");
		// Digital politics
		sb.append("dpol");
		sb.append("=");
		sb.append(sec.getValue("digital_polit"));
		sb.append(" ");
		// RX list
		sb.append("rlist");
		sb.append("=");
		sb.append(sec.getValue("rx_list"));
		sb.append(" ");
		// TX contact
		sb.append("tcont");
		sb.append("=");
		sb.append(sec.getValue("tx_contact"));
		sb.append(" ");
		// Roam list
		sb.append("roamlist");
		sb.append("=");
		sb.append(sec.getValue("roam_list"));
		addMoreParameters(sb, sec);
		sb.append("\n");
		
		String s = sb.toString();
		System.out.print(s);
		phy_link.write(s);
		check_answer(phy_link, "chans");
	}

	/**
	 * Scans the set linearly by numeric chan_id and returns the first match, or null if there is
	 * none. A non-numeric chan_id throws NumberFormatException. Because it is called once per
	 * slot, a write scans the channel set 1200 times.
	 */
	private ConfigurationSection getChannelSection(Set<ConfigurationSection> channs, int ch_id) {
		for (ConfigurationSection sec : channs) {
			int id = Integer.parseInt(sec.getValue("chan_id"));
			if (ch_id == id) {
				return sec;
			}
		}
		return null;
	}
	
	/**
	 * Clears all channels on the radio, then sends every slot from 0 to 1199 in order. A
	 * configured slot gets a full line, and any other slot gets an all-zero placeholder line. Each
	 * slot adds one step, so 1200 steps are counted unless stop() ends the loop early. Returns the
	 * updated progress for the next section.
	 */
	private double writeChannels(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		Set<ConfigurationSection> channs = conf.getConfigurationSections("chan_setts");
		System.out.print("cmd_chans removeall\n");
		phy_link.write("cmd_chans removeall\n");
		Thread.sleep(100);
		check_answer(phy_link, "chans");
		for (int i = 0; i < 1200; i++) {
			ConfigurationSection sec = getChannelSection(channs, i);
			if (null != sec) {
				writeChannel(phy_link, sec);
			} else {
				String s = "cmd_chans ch=" + i
						+ " name=0 mode=0 rxf=0 txf=0\n";
				System.out.print(s);
				phy_link.write(s);
				check_answer(phy_link, "chans");
			}
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			// Checked only after a slot has been written and acknowledged, so a stop takes effect
			// between commands.
			if(!is_started) {
				break;
			}
		}
		return progress;
	}

	/**
	 * Returns at once after a stop. Otherwise it sends one "cmd_gensetts" line for each settings
	 * type that has a section: main, buttons, digital and roaming. Each line takes its values from
	 * the first section of its type only. It then sends the write-time line, and finally "save"
	 * when main_sets exists. The builder is reset to the bare prefix after each send, so every
	 * group goes out as its own command.
	 */
	private void writeMainSettings(PhyLinkProvider phy_link, Configuration conf) throws IOException {
		if (!is_started) {
			return;
		}
		ConfigurationSection sec;
		Set<ConfigurationSection> sections;
		StringBuilder sb = new StringBuilder();
		
		sb.append("cmd_gensetts ");
		sections = conf.getConfigurationSections("main_sets");
		if (!sections.isEmpty()) {
			// Get first
			sec = (ConfigurationSection) sections.toArray()[0];
			// Station name
			addParameter(sb, sec, "station_name");
			// Silence mode
			addParameter(sb, sec, "silence_mode");
			// Start sound
			addParameter(sb, sec, "start_sound");
			// Call end sound
			addParameter(sb, sec, "call_end_sound");
			// Channel alert
			addParameter(sb, sec, "chan_alert");
			// Battary save mode
			addParameter(sb, sec, "batt_save");
			// Subclass keys follow the main settings, before the line's newline.
			addMoreParameters(sb, sec);
			// Send command
			sb.append("\n");
			System.out.print(sb.toString());// TEMP
			phy_link.write(sb.toString());
			check_answer(phy_link, "gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}
		
		sections = conf.getConfigurationSections("btns_sets");
		if (!sections.isEmpty()) {
			// Get first
			sec = (ConfigurationSection) sections.toArray()[0];
			// Btn1 short press
			addParameter(sb, sec, "btn1_short");
			// Btn1 long press
			addParameter(sb, sec, "btn1_long");
			// Btn2 short press
			addParameter(sb, sec, "btn2_short");
			// Btn2 long press
			addParameter(sb, sec, "btn2_long");
			// long press time
			addParameter(sb, sec, "long_press_duration");
			// Mic VOX
			addParameter(sb, sec, "mic_vox_threshold");
			// Ptt Button settings
			addParameter(sb, sec, "ptt_btn_settings");
			
			// Send command
			sb.append("\n");
			System.out.print(sb.toString());// TEMP
			phy_link.write(sb.toString());
			check_answer(phy_link, "gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");
		}
		
		sections = conf.getConfigurationSections("digi_sets");
		if (!sections.isEmpty()) {
			// Get first
			sec = (ConfigurationSection) sections.toArray()[0];
			// RadioID
			addParameter(sb, sec, "station_id");
			// GroupCall time
			addParameter(sb, sec, "grp_call_tmt");
			// SingleCall time
			addParameter(sb, sec, "ind_call_tmt");
			// BaseStation activity timeout
			addParameter(sb, sec, "bs_act_timeout");
			// Vocoder
			addParameter(sb, sec, "vocoder");
			// Broadcast call decline
			addParameter(sb, sec, "bcast_dec");
			// Call alert decline
			addParameter(sb, sec, "c_alert_dec");
			// Radio check decline
			addParameter(sb, sec, "r_check_dec");
			// Radio monitor decline
			addParameter(sb, sec, "radio_mon_dec");
			addMoreParameters(sb, sec);

			// Send command
			sb.append("\n");
			System.out.print(sb.toString());// TEMP
			phy_link.write(sb.toString());
			check_answer(phy_link, "gensetts");
			
			// When station_id_increment is 1, the configuration's station_id is raised by one
			// after the current ID was sent. Writing the same configuration to the next radio then
			// gives it the next ID, so 1001 becomes 1002.
			if(sec.getValueInt("station_id_increment", 0)==1) {
				int id=sec.getValueInt("station_id", 1);
				id++;
				sec.setValue("station_id", Integer.toString(id));
				System.out.println("New radio ID: "+id);
			}
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");		
		}
		
		sections = conf.getConfigurationSections("roam_sets");
		if (!sections.isEmpty()) {
			// Get first
			sec = (ConfigurationSection) sections.toArray()[0];
			// Radio roaming beacon timeout
			addParameter(sb, sec, "roam_beacon_tmt");
			// Radio roaming rssi threshold
			addParameter(sb, sec, "roam_rssi_thresd");
			// Radio roaming new base timeout
			addParameter(sb, sec, "roam_not_found_tmt");
			// Radio active roaming mode
			addParameter(sb, sec, "active_roaming");
			// Send command
			sb.append("\n");
			System.out.print(sb.toString());// TEMP
			phy_link.write(sb.toString());
			check_answer(phy_link, "gensetts");
			sb = new StringBuilder();
			sb.append("cmd_gensetts ");			
		}
		
// Update dates and times		
		DateFormat dateFormat = new SimpleDateFormat("HH-mm-ss/dd-MM-yyyy");
		Date date = new Date();
		// Last write time
		sb.append("last_wr_time");
		sb.append("=");
		sb.append(dateFormat.format(date));
		// Send command
		sb.append("\n");
		System.out.print(sb.toString());// TEMP
		phy_link.write(sb.toString());
		check_answer(phy_link, "gensetts");

		sections = conf.getConfigurationSections("main_sets");
		if (!sections.isEmpty()) {
			System.out.print("cmd_gensetts save\n");// TEMP
			phy_link.write("cmd_gensetts save\n");
			check_answer(phy_link, "gensetts");
		}
	}

	/**
	 * Sends the zone id, the name and exactly 16 members, m0 to m15. A member key with no value is
	 * sent as -1, so every slot is overwritten.
	 */
	private void writeZone(PhyLinkProvider phy_link, CS_Zone sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd_zones ");
		// Zone Id
		sb.append("id");
		sb.append("=");
		sb.append(sec.getValue("zone_id"));
		sb.append(" ");
		// Zone name
		sb.append("name");
		sb.append("=");
		sb.append(sec.getValue("zone_name").replaceAll(" ", "_"));

		for (int i = 0; i < 16; i++) {
			String ch_id = sec.getValue(CS_Zone.memberKey(i));
			sb.append(" ");
			sb.append("m");
			sb.append(i);
			sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);
			} else {
				sb.append("-1");
			}
		}
		sb.append("\n");
		System.out.print(sb.toString());// TEMP
		phy_link.write(sb.toString());
		check_answer(phy_link, "zones");
	}

	/**
	 * Clears all zones on the radio, then sends each radio_zone section after checkConsistency has
	 * run on it against the whole configuration. A section that is not a CS_Zone is not sent but
	 * still advances progress, which matches the count doWrite used for its step.
	 */
	private double writeZones(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		if (!is_started) {
			return progress;
		}
		Set<ConfigurationSection> zones = conf.getConfigurationSections("radio_zone");
		System.out.print("cmd_zones removeall\n");
		phy_link.write("cmd_zones removeall\n");
		Thread.sleep(300);
		check_answer(phy_link, "zones");
		for (ConfigurationSection sec : zones) {
			if (sec instanceof CS_Zone) {
				CS_Zone z_sec = (CS_Zone) sec;
				z_sec.checkConsistency(conf);
				writeZone(phy_link, z_sec);
			}
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			if(!is_started) {
				break;
			}
		}
		return progress;
	}

	/**
	 * Same layout as writeZone, but with 64 members taken through getMember.
	 */
	private void writeRoamlist(PhyLinkProvider phy_link, CS_Roamlist sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd_roamlists ");
		// Roam list Id
		sb.append("id");
		sb.append("=");
		sb.append(sec.getValue("roamlist_id"));
		sb.append(" ");
		// Roam list name
		sb.append("name");
		sb.append("=");
		sb.append(sec.getValue("roamlist_name").replaceAll(" ", "_"));

		for (int i = 0; i < 64; i++) {
			String ch_id = sec.getMember(i);
			sb.append(" ");
			sb.append("m");
			sb.append(i);
			sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);
			} else {
				sb.append("-1");
			}
		}
		sb.append("\n");
		System.out.print(sb.toString());// TEMP
		phy_link.write(sb.toString());
		check_answer(phy_link, "roamlists");
	}

	/**
	 * Same pattern as writeZones, applied to the roamlist sections.
	 */
	private double writeRoamlists(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		if (!is_started) {
			return progress;
		}
		Set<ConfigurationSection> lists = conf.getConfigurationSections("roamlist");
		System.out.print("cmd_roamlists removeall\n");
		phy_link.write("cmd_roamlists removeall\n");
		Thread.sleep(300);
		check_answer(phy_link, "roamlists");
		for (ConfigurationSection sec : lists) {
			if (sec instanceof CS_Roamlist) {
				CS_Roamlist l_sec = (CS_Roamlist) sec;
				l_sec.checkConsistency(conf);
				writeRoamlist(phy_link, l_sec);
			}
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			if(!is_started) {
				break;
			}
		}
		return progress;
	}

	/**
	 * Same layout as writeRoamlist, with 32 members.
	 */
	private void writeScanlist(PhyLinkProvider phy_link, CS_Scanlist sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd_scanlists ");
		// Scan list Id
		sb.append("id");
		sb.append("=");
		sb.append(sec.getValue("scanlist_id"));
		sb.append(" ");
		// Scan list name
		sb.append("name");
		sb.append("=");
		sb.append(sec.getValue("scanlist_name").replaceAll(" ", "_"));

		for (int i = 0; i < 32; i++) {
			String ch_id = sec.getMember(i);
			sb.append(" ");
			sb.append("m");
			sb.append(i);
			sb.append("=");
			if (null != ch_id) {
				sb.append(ch_id);
			} else {
				sb.append("-1");
			}
		}
		sb.append("\n");
		System.out.print(sb.toString());// TEMP
		phy_link.write(sb.toString());
		check_answer(phy_link, "scanlists");
	}

	/**
	 * Same pattern as writeZones, applied to the scanlist sections.
	 */
	private double writeScanlists(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		if (!is_started) {
			return progress;
		}
		Set<ConfigurationSection> lists = conf.getConfigurationSections("scanlist");
		System.out.print("cmd_scanlists removeall\n");
		phy_link.write("cmd_scanlists removeall\n");
		Thread.sleep(300);
		check_answer(phy_link, "scanlists");
		for (ConfigurationSection sec : lists) {
			if (sec instanceof CS_Scanlist) {
				CS_Scanlist l_sec = (CS_Scanlist) sec;
				l_sec.checkConsistency(conf);
				writeScanlist(phy_link, l_sec);
			}
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			if(!is_started) {
				break;
			}
		}
		return progress;
	}

	/**
	 * Sends "cmd_conts add" with the id, name and type. The cont_type value goes out under the key
	 * ind, and readContacts maps ind back to cont_type.
	 */
	private void writeContact(PhyLinkProvider phy_link, ConfigurationSection sec) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("cmd_conts ").append("add ");
		// Cont Id
		sb.append("id");
		sb.append("=");
		sb.append(sec.getValue("cont_id"));
		sb.append(" ");
		// Cont name
		sb.append("name");
		sb.append("=");
		sb.append(sec.getValue("cont_name").replaceAll(" ", "_"));
		sb.append(" ");
		// Cont type
		sb.append("ind");
		sb.append("=");
		sb.append(sec.getValue("cont_type"));
		sb.append("\n");

		String s = sb.toString();
		System.out.print(s);
		phy_link.write(s);
		check_answer(phy_link, "conts");
	}

	/**
	 * Clears the contacts and adds each cont_setts section. It ends with "cmd_conts flush", which
	 * is sent even when stop() broke the loop.
	 */
	private double writeContacts(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		if (!is_started) {
			return progress;
		}
		Set<ConfigurationSection> conts = conf.getConfigurationSections("cont_setts");
		System.out.print("cmd_conts removeall\n");
		phy_link.write("cmd_conts removeall\n");
		check_answer(phy_link, "conts");
		for (ConfigurationSection sec : conts) {
			writeContact(phy_link, sec);
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			if(!is_started) {
				break;
			}
		}
		System.out.print("cmd_conts flush\n");
		phy_link.write("cmd_conts flush\n");
		check_answer(phy_link, "conts");
		return progress;
	}

	/**
	 * Works in two stages. First a line creates the list with its lid and name, then one
	 * "cmd_rxlist add" line is sent per member, each awaiting its own Ok. Up to 16 member slots
	 * are scanned, and empty, missing or -1 slots are skipped.
	 */
	private void writeRxlist(PhyLinkProvider phy_link, ConfigurationSection sec) throws IOException {
		String lid = sec.getValue("list_id");
		// Create list
		StringBuilder n_sb = new StringBuilder();
		n_sb.append("cmd_rxlist ");
		// Rx list ID
		n_sb.append("lid");
		n_sb.append("=");
		n_sb.append(lid);
		n_sb.append(" ");
		// Rx list Name
		n_sb.append("name");
		n_sb.append("=");
		n_sb.append(sec.getValue("list_name").replaceAll(" ", "_"));
		n_sb.append("\n");
		System.out.print(n_sb.toString());
		phy_link.write(n_sb.toString());
		check_answer(phy_link, "rxlist");
		// Add list members
		for (int m = 0; m < 16; m++) {
			String member = sec.getValue(CS_RxList.memberKey(m));
			if(null==member || member.isEmpty() || member.contentEquals("-1")) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("cmd_rxlist add ");
			// Rx list ID
			sb.append("lid");
			sb.append("=");
			sb.append(lid);
			sb.append(" ");
			// Add contact
			if(member.contains("G")) {// Group call contact
				sb.append("grp");
				sb.append("=");
				sb.append(member.replaceAll("G", ""));
			} else if(member.contains("I")) {// Individual call contact
				sb.append("ind");
				sb.append("=");
				sb.append(member.replaceAll("I", ""));
			} else {
				continue;
			}
			sb.append("\n");
			System.out.print(sb.toString()); //TEMP
			phy_link.write(sb.toString());
			check_answer(phy_link, "rxlist");
		}
	}
	
	/**
	 * Protected so that a subclass can replace the rx list stage. It clears the lists, writes each
	 * one and always ends with a flush.
	 */
	protected double writeRxlists(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		if (!is_started) {
			return progress;
		}
		Set<ConfigurationSection> rxlists = conf.getConfigurationSections("rx_list");
		System.out.print("cmd_rxlist removeall\n");
		phy_link.write("cmd_rxlist removeall\n");
		Thread.sleep(300);
		check_answer(phy_link, "rxlist");
		for (ConfigurationSection sec : rxlists) {
			writeRxlist(phy_link, sec);
			if (null != l) {
				progress += step;
				l.new_progress(progress);
			}
			if(!is_started) {
				break;
			}
		}
		System.out.print("cmd_rxlist flush\n");
		phy_link.write("cmd_rxlist flush\n");
		check_answer(phy_link, "rxlist");
		return progress;
	}

	/**
	 * Runs the whole write on the worker thread. l is used here without a null check, so it must
	 * be non-null, even though the section writers test it for null.
	 */
	private void doWrite(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
		Set<ConfigurationSection> zones = conf.getConfigurationSections("radio_zone");
		Set<ConfigurationSection> roamlists = conf.getConfigurationSections("roamlist");
		Set<ConfigurationSection> scanlists = conf.getConfigurationSections("scanlist");
		Set<ConfigurationSection> conts = conf.getConfigurationSections("cont_setts");
		Set<ConfigurationSection> rxlists = conf.getConfigurationSections("rx_list");
		int nof_channs = 1200;
		int nof_zones = zones.size();
		int nof_roamlists = roamlists.size();
		int nof_scanlists = scanlists.size();
		int nof_conts = conts.size();
		int nof_rxlists=rxlists.size();
		// One step per channel slot and per section of each other type, plus two. For example, 4
		// zones, 10 contacts, 2 rx lists, 1 roam list and 1 scan list give 1/1220. The division is
		// done in float precision and then widened to double.
		double step = 1F / (nof_channs + nof_zones + nof_conts+nof_rxlists+nof_roamlists+nof_scanlists + 2);
		double progress = 0;
		
		try {
			// The port name comes from the com_port_name preference, and COM0 is used when it is
			// unset.
			phy_link.open(App.get("com_port_name", "COM0"));
			l.new_progress(progress);
			if (!syncExchange(phy_link)) {
				throw new java.io.IOException("err_code.103");
			}
			// Refuses to write unless the radio's band edges match the selected radio descriptor.
			checkRadioBand(phy_link);
			// Sections are sent in a fixed order. cmd_flush is written between them without
			// waiting for a reply. Each section checks is_started itself, so after stop() the
			// remaining ones do nothing. The reboot is still sent, but the write is not a success.
			progress = writeChannels(phy_link, conf, l, progress, step);
			phy_link.write("cmd_flush\n");
			progress = writeZones(phy_link, conf, l, progress, step);
			phy_link.write("cmd_flush\n");
			progress = writeRoamlists(phy_link, conf, l, progress, step);
			phy_link.write("cmd_flush\n");
			progress = writeScanlists(phy_link, conf, l, progress, step);
			phy_link.write("cmd_flush\n");
			Thread.sleep(300);
			progress = writeContacts(phy_link, conf, l, progress, step);
			progress = writeRxlists(phy_link, conf, l, progress, step);
			writeMainSettings(phy_link, conf);
			phy_link.write("cmd_reboot\n");
			// Waits up to 4000 ms for a reply to the reboot. A timeout throws err_code.101 and
			// leaves last_result at -1.
			get_answer(phy_link, 4000);
			progress += step;
			l.new_progress(progress);
			// last_result becomes 0 only when every step finished and no stop() came. Any exception
			// leaves it at -1.
			if (is_started) {
				last_result = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The exception message, such as an err_code key or the version mismatch text, is
			// handed to the listener.
			l.set_msg(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			phy_link.close();
			// COMPLETED is sent on every exit path, success or failure.
			l.new_progress(ProgressListener.COMPLETED);
			// Cleared last, so a new run is accepted only after the link has been closed.
			is_started = false;
		}
	}

	// Split answer to couples "Key:Value" like as a "cmd_gensetts read"
	protected Map<String, String> answ2Map(String answ) {
		// Splits on commas, then splits each item on colons. Only items with exactly one colon are
		// kept, so "ch:5,name:Ch5,x" gives {ch=5, name=Ch5}. A later duplicate key overwrites an
		// earlier one. A value that contains a colon is dropped, and the write-time pattern
		// contains none. The zero-length case arises only when the input is nothing but commas.
		String[] key_value = answ.split(",");
		Map<String, String> map = new HashMap<String, String>();
		if (key_value.length == 0) {
			return map;
		}
		for (String item : key_value) {
			String[] kv = item.split(":");
			if (kv.length == 2) {
				map.put(kv[0], kv[1]);
			}
		}
		return map;
	}

	/**
	 * Copies the value under the same key when the reply has it. An absent key leaves the
	 * section's current value alone.
	 */
	protected void pTransfer(String key, Map<String, String> from, ConfigurationSection to) {
		String v = from.get(key);
		if (null != v) {
			to.setValue(key, v);
		}
	}

	/**
	 * Copies the reply value stored under the short alias of key. A key with no alias is set to
	 * "0", and a key whose alias is missing from the reply is left untouched. readChannels passes
	 * only dicti's own keys, so the first case never arises there.
	 */
	private void pShortTransfer(String key, Map<String, String> from, ConfigurationSection to) {
		String shortKey = dicti.get(key);
		if (shortKey == null) {
			to.setValue(key, "0");
			return;
		}
		String v = from.get(shortKey);
		if (null != v) {
			to.setValue(key, v);
		}
	}

	/**
	 * All general settings come back on one reply line, which is split across five sections: main,
	 * buttons, digital, radio info and roaming. transferMore lets subclasses pull extra keys into
	 * the main and digital sections. The trailing gensetts Ok is consumed only after parsing, and
	 * then model_id is checked against the descriptor's band.
	 */
	private void readMainSettings(PhyLinkProvider phy_link, Configuration conf) throws IOException {
		phy_link.write("cmd_gensetts read\n");
		String answ = get_answer(phy_link).replaceAll("\\s+", "");
		Map<String, String> map = answ2Map(answ);

		ConfigurationSection cs = ConfigurationUtils.newMainSettingsConfigurationSection(conf);
		pTransfer("station_name", map, cs);
		pTransfer("start_sound", map, cs);
		pTransfer("call_end_sound", map, cs);
		pTransfer("chan_alert", map, cs);
		pTransfer("silence_mode", map, cs);
		pTransfer("batt_save", map, cs);
		transferMore(map, cs);
		// Clears the configuration before saving the new main section, so whatever conf held
		// before is replaced.
		conf.clear();
		conf.saveConfigurationSection(cs);

        // A buttons section that still exists is reused and updated in place; otherwise a new one
        // is created.
        Set<ConfigurationSection> cfs = conf.getConfigurationSections("btns_sets");
        if(!cfs.isEmpty()) {
            System.err.println("Button section already in config!");
            cs = (ConfigurationSection) cfs.toArray()[0];        	
        }
        else {
        	cs=ConfigurationUtils.newButtonsSettingsConfigurationSection(conf);
        }
        
		pTransfer("btn1_long", map, cs);
		pTransfer("btn1_short", map, cs);
		pTransfer("btn2_long", map, cs);
		pTransfer("btn2_short", map, cs);
		pTransfer("long_press_duration", map, cs);
		pTransfer("mic_vox_threshold", map, cs);
		pTransfer("ptt_btn_settings", map, cs);
		conf.saveConfigurationSection(cs);

		cs = ConfigurationUtils.newDigitalSettingsConfigurationSection(conf);
		pTransfer("bs_act_timeout", map, cs);
		pTransfer("grp_call_tmt", map, cs);
		pTransfer("ind_call_tmt", map, cs);
		pTransfer("station_id", map, cs);
		pTransfer("vocoder", map, cs);
		pTransfer("bcast_dec", map, cs);
		pTransfer("c_alert_dec", map, cs);		
		pTransfer("r_check_dec", map, cs);		
		pTransfer("radio_mon_dec", map, cs);		
		transferMore(map, cs);
		conf.saveConfigurationSection(cs);

        // The same reuse rule applies to radio_info, which holds identity values such as model_id
        // and fw_ver that writeMainSettings never sends back. When missing, it is created directly
        // as a CS_HashMap with its type set by hand.
        cfs = conf.getConfigurationSections("radio_info");
        if(!cfs.isEmpty()) {
            System.err.println("Radio INFO section already in config!");
            cs = (ConfigurationSection) cfs.toArray()[0];        	
        }
        else {
            cs=new CS_HashMap();
            cs.setType("radio_info");
        }
        
		pTransfer("last_wr_time", map, cs);
		pTransfer("model_id", map, cs);
		pTransfer("fw_ver", map, cs);
		pTransfer("uhwid", map, cs);		
		pTransfer("hardware_id", map, cs);		
		conf.saveConfigurationSection(cs);

		cs = ConfigurationUtils.newRoamingSettingsConfigurationSection(conf);
		pTransfer("roam_beacon_tmt", map, cs);
		pTransfer("roam_rssi_thresd", map, cs);
		pTransfer("roam_not_found_tmt", map, cs);
		pTransfer("active_roaming", map, cs);
		conf.saveConfigurationSection(cs);
		
		check_answer(phy_link, "gensetts");

		// Check model band
		String mod_id = map.get("model_id");
		if (null == mod_id) {
			throw new IOException("err_code.102");
		}
		// The band is judged only from the descriptor's upper edge: 174000000 Hz means VHF, and
		// any other value means UHF. model_id must contain that text, or err_code.1004 is thrown.
		// A reply without model_id throws err_code.102.
		String band_id = "UHF";
		if (Radio.getDescriptor().getFreqHigh() == 174000000) {
			band_id = "VHF";
		}
		if (!mod_id.contains(band_id)) {
			throw new IOException("err_code.1004");
		}
	}

	/**
	 * Treats each reply line as one channel until a line containing "chans", which must also
	 * contain "Ok". A line that parses to no key:value pair is skipped without progress. Every
	 * dicti key is copied through its short alias, so if a line lacks an alias, that key keeps
	 * whatever the new CS_Channel holds.
	 */
	private double readChannels(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_chans read\n");
		while (true) {
			String answ = get_answer(phy_link);
			if (answ.contains("chans")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			Map<String, String> map = answ2Map(answ);

			if (map.isEmpty()) {
				continue;
			}
			Set<String> keys = dicti.keySet();
			CS_Channel cs = new CS_Channel();
			cs.setType("chan_setts");
			for (String key : keys) {
				pShortTransfer(key, map, cs);
			}
			transferMore(map, cs);
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			// The read path does not check l for null, so doRead needs a listener.
			l.new_progress(progress);
		}
		return progress;
	}

	/**
	 * Uses the same reply loop as readChannels. Zone members m0 to m15 that are absent from the
	 * line are stored as -1, mirroring the padding that writeZone sends.
	 */
	private double readZones(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_zones read\n");
		while (true) {
			String answ = get_answer(phy_link);
			if (answ.contains("zones")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			Map<String, String> map = answ2Map(answ);

			if (map.isEmpty()) {
				continue;
			}
			ConfigurationSection cs = new CS_Zone();
			cs.setType("radio_zone");

			String v = map.get("name");
			if (null != v) {
				cs.setValue("zone_name", v);
			}
			v = map.get("id");
			if (null != v) {
				cs.setValue("zone_id", v);
			}
			for (int i = 0; i < 16; i++) {
				v = map.get("m" + i);
				if (null != v) {
					cs.setValue(CS_Zone.memberKey(i), v);
				} else {
					cs.setValue(CS_Zone.memberKey(i), "-1");
				}
			}
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}
	
	/**
	 * Works as readZones does, but with 64 members and a 10000 ms wait per line.
	 */
	private double readRoamlists(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_roamlists read\n");
		while (true) {
			String answ = get_answer(phy_link,10000);//Increased tmt
			if (answ.contains("roamlists")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			Map<String, String> map = answ2Map(answ);

			if (map.isEmpty()) {
				continue;
			}
			CS_Roamlist cs = new CS_Roamlist();
			cs.setType("roamlist");

			String v = map.get("name");
			if (null != v) {
				cs.setValue("roamlist_name", v);
			}
			v = map.get("id");
			if (null != v) {
				cs.setValue("roamlist_id", v);
			}
			for (int i = 0; i < 64; i++) {
				v = map.get("m" + i);
				if (null != v) {
					cs.setValue(CS_Roamlist.memberKey(i), v);
				} else {
					cs.setValue(CS_Roamlist.memberKey(i), "-1");
				}
			}
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}

	/**
	 * Works as readRoamlists does, with 32 members.
	 */
	private double readScanlists(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_scanlists read\n");
		while (true) {
			String answ = get_answer(phy_link,10000); //Increased tmt
			if (answ.contains("scanlists")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			Map<String, String> map = answ2Map(answ);

			if (map.isEmpty()) {
				continue;
			}
			CS_Scanlist cs = new CS_Scanlist();
			cs.setType("scanlist");

			String v = map.get("name");
			if (null != v) {
				cs.setValue("scanlist_name", v);
			}
			v = map.get("id");
			if (null != v) {
				cs.setValue("scanlist_id", v);
			}
			for (int i = 0; i < 32; i++) {
				v = map.get("m" + i);
				if (null != v) {
					cs.setValue(CS_Scanlist.memberKey(i), v);
				} else {
					cs.setValue(CS_Scanlist.memberKey(i), "-1");
				}
			}
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}

	/**
	 * Maps the reply keys name, id and ind to cont_name, cont_id and cont_type.
	 */
	private double readContacts(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_conts read\n");
		while (true) {
			String answ = get_answer(phy_link);
			if (answ.contains("conts")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			Map<String, String> map = answ2Map(answ);

			if (map.isEmpty()) {
				continue;
			}
			ConfigurationSection cs = new CS_Contact();
			cs.setType("cont_setts");

			String v = map.get("name");
			if (null != v) {
				cs.setValue("cont_name", v);
			}
			v = map.get("id");
			if (null != v) {
				cs.setValue("cont_id", v);
			}
			v = map.get("ind");
			if (null != v) {
				cs.setValue("cont_type", v);
			}
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}
	
	// Check is this group contact id exist in list
	private boolean checkGRPContact(Configuration conf, String grp_id) {
		Set<ConfigurationSection> contacts = conf.getConfigurationSections("cont_setts");
		for (ConfigurationSection cs : contacts) {
			String id=cs.getValue("cont_id");
			String type=cs.getValue("cont_type");
			if("0".contentEquals(type) && null!=id) {//This is a group contact
				if(id.contentEquals(grp_id)) {
					return true;
				}
			}
		}
		System.out.println("Can't to verify GRP_ID "+grp_id+" in list.");
		return false;
	}

	// Check is this individual contact id exist in list
	private boolean checkINDContact(Configuration conf, String su_id) {
		Set<ConfigurationSection> contacts = conf.getConfigurationSections("cont_setts");
		for (ConfigurationSection cs : contacts) {
			String id=cs.getValue("cont_id");
			String type=cs.getValue("cont_type");
			if("1".contentEquals(type) && null!=id) {//This is a person contact
				if(id.contentEquals(su_id)) {
					return true;
				}
			}
		}
		System.out.println("Can't to verify SU_ID "+su_id+" in list.");
		return false;
	}
	
	protected double readRxlists(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		phy_link.write("cmd_rxlist read\n");
		while (true) {
			String [] kv;
			boolean empty=true;
			int m_id=0;
			String answ = get_answer(phy_link);
			if (answ.contains("rxlist")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ = answ.replaceAll("\\s+", "");
			String [] params=answ.split(",");

			// A zero length occurs only for a line of commas. A line with no key:value pair is
			// caught instead by the empty flag below.
			if (params.length == 0) {
				continue;
			}
			ConfigurationSection cs = new CS_RxList();
			cs.setType("rx_list");

			for(String p:params) {
				kv=p.split(":");
				if(kv.length!=2) {
					continue;
				}
				empty=false;
				if(kv[0].contentEquals("name")) {
					cs.setValue("list_name",kv[1]);
				}
				else if(kv[0].contentEquals("lid")) {
					cs.setValue("list_id",kv[1]);
				}
				else if(kv[0].contentEquals("ind")) {
					if(!checkINDContact(conf,kv[1])) {
						continue;
					}
					cs.setValue(CS_RxList.memberKey(m_id++),"I"+kv[1]);
					if(m_id==16) {
						break;
					}
				}
				else if(kv[0].contentEquals("grp")) {
					if(!checkGRPContact(conf,kv[1])) {
						continue;
					}
					cs.setValue(CS_RxList.memberKey(m_id++),"G"+kv[1]);
					if(m_id==16) {
						break;
					}
				}
			}
			if(empty) {
				continue;
			}
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}

	/**
	 * Asks how many reply lines the read will produce and returns the progress share of one line,
	 * so a count of 200 gives 0.005. The count is taken from a reply line that has one colon with
	 * the number after it. If the count cannot be parsed, is not positive, or only the terminator
	 * arrives, 0.25 is returned.
	 */
	private double getReadStep(PhyLinkProvider phy_link) throws IOException,InterruptedException {
		double ret=0.25;
		int retry=10;//10 seconds for answer.
		phy_link.write("cmd_readlen\n");
		// Allows up to ten empty reads, with a one-second sleep after each. Lines of the wrong
		// shape are skipped without using up a retry.
		while(retry!=0) {
			String answ = phy_link.read();
			if(answ==null) {
				Thread.sleep(1000);
				retry--;
				continue;
			}
			if(answ.contains("readlen")) {
				if(!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			answ=answ.replaceAll("\\s+", "");
			String [] kv=answ.split(":");
			if(kv.length != 2) {
				continue;
			}
			try {
				int readlen = Integer.parseInt(kv[1]);
				if(readlen>0) {
					ret=1F/readlen;
				}
			}
			catch(NumberFormatException ex){
				System.out.println(ex.getMessage());
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Reads in a fixed order: the general settings first, which also checks the model band, then
	 * channels, zones, roam lists, scan lists, contacts and rx lists. Contacts must come before rx
	 * lists, because rx list members are checked against them. None of these steps reads
	 * is_started, so stop() does not shorten a read, and last_result becomes 0 whenever all of
	 * them return.
	 */
	private void doRead(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
		double step = 0.25;
		double progress = 0;
		try {
			phy_link.open(App.get("com_port_name", "COM0"));
			if (!syncExchange(phy_link)) {
				throw new java.io.IOException("err_code.103");
			}
			step=getReadStep(phy_link);
			// conf is emptied before anything is parsed, so a failed read leaves it partly filled
			// rather than holding the previous configuration.
			conf.clear();
			l.new_progress(progress);
			Thread.sleep(100);
			readMainSettings(phy_link, conf);
			progress += step;
			l.new_progress(progress);
			progress = readChannels(phy_link, conf, progress, step, l);
			progress = readZones(phy_link, conf, progress, step, l);
			progress = readRoamlists(phy_link, conf, progress, step, l);
			progress = readScanlists(phy_link, conf, progress, step, l);
			progress = readContacts(phy_link, conf, progress, step, l);
			progress = readRxlists(phy_link, conf, progress, step, l);
			last_result = 0;
		} catch (IOException e) {
			e.printStackTrace();
			l.set_msg(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			phy_link.close();
			l.new_progress(ProgressListener.COMPLETED);
			is_started = false;
		}
	}

	@Override
	public int getLastResult() {
		return last_result;
	}

	@Override
	public void start_write(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
		if (is_started) {
			return;
		}
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			doWrite(phy_link, conf, l);
		});
	}

	@Override
	public void start_read(PhyLinkProvider phy_link, Configuration conf, ProgressListener l) {
		if (is_started) {
			return;
		}
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			doRead(phy_link, conf, l);
		});
	}

	@Override
	public void stop() {
		is_started = false;
	}
	
	@Override
	public boolean isStopped() {
		// True before any run, after stop(), and once the worker's finally block has run.
		return !is_started;
	}
}
