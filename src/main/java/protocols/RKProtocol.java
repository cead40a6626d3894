package protocols;

import java.io.IOException;
import java.util.Map;

import ntc.configurations.CS_EncKey;
import ntc.configurations.Configuration;
import ntc.configurations.ConfigurationSection;
import ntc.prefs.App;

import belrivio.PhyLinkProvider;

/**
 * The RK361 speaks the A73 line protocol and adds a login, the radio and kill passwords, three
 * channel keys, the privacy keys, the station id query and the usage counters.
 */
public class RKProtocol extends A73Protocol {

	/**
	 * Uppercase MD5 hex of the password typed in the preferences, or "" for none. It is kept for
	 * the running program only.
	 */
	private static volatile String password = "";

	protected RKProtocol() {
	}

	public static void setPassword(String md5) {
		password = md5;
	}

	/**
	 * After the sync, the password is sent to the radio, "" when none is set, so that a radio
	 * that wants one refuses at once. Any answer but "login ... Ok" is a wrong password.
	 */
	@Override
	protected boolean syncExchange(PhyLinkProvider phy_link) throws IOException {
		if (!super.syncExchange(phy_link)) {
			return false;
		}
		phy_link.write("cmd_login pwd=" + password + "\n");
		String answ = get_answer(phy_link);
		if (!answ.contains("login") || !answ.contains("Ok")) {
			throw new IOException("err_code.2001");
		}
		return true;
	}

	/**
	 * The radio password is sent only when one was typed, else the radio keeps its own. A kill
	 * password read back from the radio is redacted with "*" and is not sent back.
	 */
	@Override
	protected void addMoreParameters(StringBuilder sb, ConfigurationSection sec) {
		switch (sec.getType()) {
		case "chan_setts":
			sb.append(" ");
			addParameter(sb, sec, "sys_reg_tmt");
			addParameter(sb, sec, "enc_key");
			addParameter(sb, sec, "bs_akey");
			break;
		case "main_sets":
			addParameter(sb, sec, "radio_password_set");
			if (!sec.getValueString("radio_password", "").isEmpty()) {
				addParameter(sb, sec, "radio_password");
			}
			break;
		case "digi_sets":
			addParameter(sb, sec, "radio_kill_decode");
			if (!sec.getValueString("radio_kill_pwd", "").contains("*")) {
				addParameter(sb, sec, "radio_kill_pwd");
			}
			break;
		}
	}

	@Override
	protected void transferMore(Map<String, String> from, ConfigurationSection to) {
		switch (to.getType()) {
		case "chan_setts":
			pTransfer("sys_reg_tmt", from, to);
			pTransfer("enc_key", from, to);
			pTransfer("bs_akey", from, to);
			break;
		case "main_sets":
			pTransfer("radio_password_set", from, to);
			break;
		case "digi_sets":
			pTransfer("radio_kill_decode", from, to);
			pTransfer("radio_kill_pwd", from, to);
			break;
		}
	}

	/**
	 * The privacy keys follow the rx lists.
	 */
	@Override
	protected double writeRxlists(PhyLinkProvider phy_link, Configuration conf, ProgressListener l, double progress,
			double step) throws IOException, InterruptedException {
		progress = super.writeRxlists(phy_link, conf, l, progress, step);
		if (!is_started) {
			return progress;
		}
		phy_link.write("cmd_keys removeall\n");
		check_answer(phy_link, "keys");
		for (ConfigurationSection sec : conf.getConfigurationSections(CS_EncKey.TYPE_KEY_SETS)) {
			String s = "cmd_keys add id=" + sec.getValue(CS_EncKey.KEY_ID) + " len=" + sec.getValue(CS_EncKey.KEY_LEN)
					+ " key=" + sec.getValue(CS_EncKey.KEY_V) + "\n";
			System.out.print(s);
			phy_link.write(s);
			check_answer(phy_link, "keys");
		}
		phy_link.write("cmd_keys flush\n");
		check_answer(phy_link, "keys");
		return progress;
	}

	@Override
	protected double readRxlists(PhyLinkProvider phy_link, Configuration conf, double progress, double prog_step,
			ProgressListener l) throws IOException {
		progress = super.readRxlists(phy_link, conf, progress, prog_step, l);
		phy_link.write("cmd_keys read\n");
		while (true) {
			String answ = get_answer(phy_link);
			if (answ.contains("keys")) {
				if (!answ.contains("Ok")) {
					throw new IOException("err_code.102");
				}
				break;
			}
			Map<String, String> map = answ2Map(answ.replaceAll("\\s+", ""));
			if (map.isEmpty()) {
				continue;
			}
			CS_EncKey cs = new CS_EncKey();
			cs.setType(CS_EncKey.TYPE_KEY_SETS);
			cs.setValue(CS_EncKey.KEY_ID, map.get("id"));
			cs.setValue(CS_EncKey.KEY_LEN, map.get("len"));
			cs.setValue(CS_EncKey.KEY_V, map.get("key"));
			conf.saveConfigurationSection(cs);
			progress += prog_step;
			l.new_progress(progress);
		}
		return progress;
	}

	/**
	 * Asks the radio for its station id. Returns null on any failure.
	 */
	public String read_station_id(PhyLinkProvider phy_link) {
		try {
			phy_link.open(App.get("com_port_name", "COM0"));
			if (!syncExchange(phy_link)) {
				throw new IOException("err_code.103");
			}
			phy_link.write("cmd_gensetts read\n");
			Map<String, String> map = answ2Map(get_answer(phy_link).replaceAll("\\s+", ""));
			check_answer(phy_link, "gensetts");
			return map.get("station_id");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			phy_link.close();
		}
	}

	/**
	 * Reads the usage counters into stat on the protocol thread. The end is reported with
	 * new_progress(100000); getLastResult() is then 0 on success.
	 */
	public void read_statistics(PhyLinkProvider phy_link, Map<String, String> stat, ProgressListener l) {
		if (is_started) {
			return;
		}
		is_started = true;
		service.execute(() -> {
			last_result = -1;
			l.new_progress(0);
			try {
				phy_link.open(App.get("com_port_name", "COM0"));
				if (!syncExchange(phy_link)) {
					throw new IOException("err_code.103");
				}
				phy_link.write("cmd_stat read\n");
				Map<String, String> map = answ2Map(get_answer(phy_link).replaceAll("\\s+", ""));
				check_answer(phy_link, "stat");
				stat.putAll(map);
				last_result = 0;
			} catch (IOException e) {
				e.printStackTrace();
				l.set_msg(e.getMessage());
			} finally {
				phy_link.close();
			}
			l.new_progress(ProgressListener.COMPLETED);
			is_started = false;
		});
	}
}
