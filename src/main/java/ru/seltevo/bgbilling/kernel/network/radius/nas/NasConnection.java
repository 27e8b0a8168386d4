package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.radius.RadiusSetup;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;

/**
 * Базовый интерфейс доступа к состоянию сеанса. Используются два набора функциональности. Первый - состояние установлено и поддержки
 * сессии для работы монитора. Второй - контроль доступа, это авторизация и команды CoA.
 */
public class NasConnection<S extends Session> implements Closeable {

	public enum Status {
		waiting,
		working,
		suspended,
		stopped
	}

	private static final Logger logger = Logger.getLogger(NasConnection.class);

	protected final RadiusSetup setup;
	private final NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList;
	private final int nasId;

	protected final S session;
	/**
	 * Volatile so a status set by the inspector thread is seen by threads reading it later.
	 */
	private volatile Status status = Status.waiting;
	long lastUpdate;

	private boolean kill = false;
	private volatile RadiusAttributeSet authorizationAttributes = null;

	public NasConnection(S session, RadiusSetup setup, NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList, int nasId) {
		this.session = session;
		this.setup = setup;
		this.nasList = nasList;
		this.nasId = nasId;
		
	}

	@SuppressWarnings("unchecked")
	public <N extends Nas<? extends NasConnection<?>, ?, ?>> N getNas() {
		// Looked up by id on every call, so the connection always sees the NAS currently in the
		// list. Returns null once that id is gone.
		Nas<? extends NasConnection<?>, ?, ?> nas = nasList.get(nasId);
		if (nas != null) {
			return (N)nas;
		}
		logger.error("Nas with id=" + session.getNasID() + " not found!");
		return null;
	}
	
	public S getSession() {
		return session;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * The Nas passed in must not be null, unlike close, which looks it up itself and tolerates a
	 * missing NAS.
	 */
	public void kill(Nas<?, ?, ?> nas) {
		kill = true;
		if (nas.inspector != null) {
			nas.inspector.kill(this);
		}
	}
	
	public void notKill() {
		kill = false;
	}
	
	public boolean isKill() {
		return kill;
	}
	
	public void addRadiusAttributes(RadiusAttributeSet response, Set<Integer> attrSets, String limitAttribute, String limitValue) {
		final Nas<?, ?, ?> nas = getNas();
		
		// Set ids missing from the NAS map are skipped, and all of them once the NAS is gone from
		// the list. Personal attributes and the limit attribute are applied after all sets.
		for (Integer i : attrSets) {
			RadiusAttributeSet set = nas != null ? nas.getAttributeSetMap().get(i) : null;
			if (set != null) {
				response.addAttributes(set);
			}
		}

		addPersonalRadiusAttributes(response);

		if (limitAttribute != null) {
			RadiusAttribute limitAttr = RadiusDictionary.newRadiusAttribute(limitAttribute, limitValue);
			// When no attribute can be created from the name and value, nothing is set.
			if (limitAttr != null) {
				response.setAttribute(limitAttr);
			}
		}
	}

	/**
	 * Hook for subclasses; the base connection adds nothing.
	 */
	protected void addPersonalRadiusAttributes(RadiusAttributeSet response) {
		// nothing to add
	}
	
	/**
	 * Marks this connection as killed and passes it to the Nas inspector.
	 */
	@Override
	@Deprecated
	public void close() throws IOException {
		// The flag is set even when no NAS or inspector is found.
		kill = true;
		final Nas<?, ?, ?> nas = getNas(); 
		if (nas != null && nas.inspector != null) {
			nas.inspector.kill(this);
		}
	}

	public void modify(Nas<?, ?, ?> nas, RadiusAttributeSet authorization) throws IOException {
		// Stored before the inspector is called, so modify can read the new set through
		// getAuthorizationAttributes.
		this.authorizationAttributes = authorization;
		if (nas != null && nas.inspector!=null)
			nas.inspector.modify(this);
	}

	public RadiusAttributeSet getAuthorizationAttributes() {
		return authorizationAttributes;
	}
	
}
