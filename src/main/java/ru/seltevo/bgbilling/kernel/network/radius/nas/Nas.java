/*
 * Holds one NAS's settings together with the map of its live connections, which is used as given
 * and not copied. The constructor builds a NasScript, merges RADIUS attribute sets from the global
 * setup and then the NAS conf, and parses the service ids allowed for card activation. It also
 * creates a RadiusFanout and reads digest realm and qop with defaults. The set, start, stop and
 * update connection methods throw UnsupportedOperationException in this class. destroy only shuts
 * down the fanout.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.card.bean.Card;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Хранит параметры конкретного NAS и его соединения.
 */
public class Nas<C extends NasConnection<?>, S extends Preferences, P extends RadiusProcessor<C, ?, ?>> {

	private static final Logger logger = Logger.getLogger(Nas.class);

	protected final S setup;
	protected final P processor;
	private final int id;
	private final InetAddress nasIPAddress;
	private final String nasIdentifier;
	private final int vendorCode;
	private final ParameterMap conf;
	private final byte[] secret;
	private final NasScript script;
	private final Map<Integer, RadiusAttributeSet> attributeSetMap;
	/**
	 * Set of active sessions.
	 */
	protected final ConcurrentMap<String, C> connections;

	/**
	 * Service ids from "card.activate.service"; holding 0 lets every card through canActivateCard.
	 */
	private final Set<Integer> activateServices = new HashSet<Integer>();

	protected final NasConnectionInspector inspector;

	private final RadiusFanout fanout;

	private final String digestRealm;
	private final String digestQop;

	public Nas(
			S setup, 
			P processor, 
			int id, 
			Nas<C,S,P> oldNas,
	        InetAddress nasIPAddress,
	        String nasIdentifier,
	        int vendorCode,
	        ParameterMap conf,
	        byte[] secret,
	        ConcurrentMap<String, C> connections,
	        String script,
	        NasConnectionInspector inspector
			) {
		this.setup = setup;
		this.processor = processor;
		this.id = id;
		
		this.nasIPAddress = nasIPAddress;
		this.nasIdentifier = nasIdentifier;
		this.vendorCode = vendorCode;
		this.conf = conf;
		this.secret = secret;
		this.connections = connections;
		this.inspector = inspector;
		
		// toString reads nasIdentifier and nasIPAddress, so both must be assigned before the title
		// is set. NasScript.newInstance receives this while attributeSetMap, fanout and the digest
		// fields are still unset.
		Script scr = new Script();
		scr.setTitle(toString());
		scr.setScript(script);
		this.script = NasScript.newInstance(scr, this);

		attributeSetMap = RadiusAttributeSet.newRadiusAttributeSetMap(setup, "attrset.", "attributes");
		// Entries from the NAS conf with the same set id replace the ones from the global setup.
		attributeSetMap.putAll(RadiusAttributeSet.newRadiusAttributeSetMap(conf, "attrset.", "attributes"));

		String services = conf.get("card.activate.service", null);
		if (services != null) {
			StringTokenizer st = new StringTokenizer(services, ";");
			while (st.hasMoreTokens()) {
				String service = st.nextToken();
				// "3;7" yields {3, 7}. Each token passes through Utils.parseInt with 0 as the
				// fallback argument.
				activateServices.add(new Integer(Utils.parseInt(service, 0)));
			}
		}
		logger.debug("activate services: " + activateServices);

		this.fanout = new RadiusFanout(this, conf);

		// Defaults: qop "auth" and realm "billing.example" when the conf lacks them.
		this.digestQop = conf.get("radius.digest5090.qop", "auth");
		this.digestRealm = conf.get("radius.digest5090.realm", "billing.example");
	}

	public int getId() {
		return id;
	}

	public InetAddress getNasIPAddress() {
		return nasIPAddress;
	}

	public String getNasIdentifier() {
		return nasIdentifier;
	}

	public int getVendorCode() {
		return vendorCode;
	}

	public ParameterMap getConf() {
		return conf;
	}

	public byte[] getSecret() {
		return secret;
	}

	public NasScript getScript() {
		return script;
	}

	public Map<Integer, RadiusAttributeSet> getAttributeSetMap() {
		return attributeSetMap;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Nas id: ").append(nasIdentifier).append("; ip: ").append(nasIPAddress.getHostAddress());
		return result.toString();
	}

	public boolean canActivateCard(Card card) {
		// With {3}, a card with service 3 passes and a card with service 0 fails. With {0}, any
		// card passes, including one whose service id is 0.
		if ((card.getServiceActivateID() != 0 && activateServices.contains(new Integer(card.getServiceActivateID())))
				|| activateServices.contains(new Integer(0)))
			return true;
		return false;
	}

	/**
	 * Returns the map's values view, so callers see the live connections rather than a snapshot.
	 */
	public Iterable<C> connections() {
		return connections.values();
	}

	public int connectionCount() {
		return connections.size();
	}

	public String getDigestRealm() {
		return digestRealm;
	}

	public String getDigestQop() {
		return digestQop;
	}

	/**
	 * @return false if connection was not set
	 */
	public boolean setConnection(C nasCon, RadiusPacket request, java.sql.Connection con, java.sql.Connection conSlave) {
		throw new UnsupportedOperationException();
	}

	public void startConnection(RadiusPacket request, RadiusPacket response, java.sql.Connection con, java.sql.Connection conSlave) {
		throw new UnsupportedOperationException();
	}

	public void stopConnection(RadiusPacket request, RadiusPacket response, java.sql.Connection con, java.sql.Connection conSlave) {
		throw new UnsupportedOperationException();
	}

	public void updateConnection(RadiusPacket request, RadiusPacket response, java.sql.Connection con, java.sql.Connection conSlave) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Hands the packet to the RadiusFanout built from this NAS's conf.
	 */
	public void fanoutPacket(RadiusPacket packet) {
		fanout.fanout(packet);
	}

	/**
	 * Only the fanout is shut down; connections and the inspector are left untouched.
	 */
	public void destroy() {
		fanout.shutdown();
	}
}
