/*
 * Tracks one ICE component of a media stream: its local and remote candidates, the candidate pairs
 * built from them, the path chosen for sending, and the DTLS handshake that produces the SRTP
 * keys. Adding a local or remote candidate pairs it with every current candidate on the other side
 * whose address type matches, and each new pair enters the check list in Waiting state. Nominated
 * pairs from the valid list decide the active pair, and that pair stays fixed once
 * lockActiveCandidatePair runs. initializeDtls must run before startDtls, because the background
 * handshake in doDtls uses the transport and the client or server objects it creates; its
 * handshake bytes leave through sendRaw and arrive through raiseDtls. Incoming packets update the
 * last-received time that checkForLiveness uses, and close stops the keep-alives on nominated
 * pairs before it closes the host sockets and runs the caller's callback.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;

import java.util.ArrayList;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.SRTPProtectionProfile;

/**
 * Local candidate lists are guarded by _candidatesLock and remote lists by _remoteCandidatesLock,
 * so getters return array snapshots taken under the matching lock.
 */
class ICEComponent
{
	/**
	 * Receives one Waiting pair for each local and remote candidate of matching address type, with
	 * peer reflexive candidates skipped when they are added.
	 */
	private ICECheckList _checkList;
	
	private Encryptor _encryptor;
	
	private int _id;
	
	/**
	 * Refreshed by every inbound STUN request, DTLS packet or data packet and by
	 * lockActiveCandidatePair, then compared against _maxTickDifference in checkForLiveness.
	 */
	private long _lastReceivedTicks;
	
	private ICEMediaStream _mediaStream;
	
	/**
	 * Random value built once in the constructor from four random bytes.
	 */
	private long _synchronizationSource;
	
	/**
	 * Once set, a failed DTLS handshake in doDtls no longer logs an error.
	 */
	private boolean completed;
	
	/**
	 * Source of the nominated pairs used by close, getHasNominated and active-pair selection.
	 */
	private ICEValidList _validList;
	
	/**
	 * Suppression flags apply only to host, server reflexive and relayed candidates, so a peer
	 * reflexive candidate is always stored. Returns false, and forms no pairs, when the type is
	 * suppressed or unrecognized.
	 */
	public boolean addCandidate(ICECandidate candidate, ICEAgentRole agentRole) {
		//
		// We use a lock here for thread safety.
		//
		synchronized (_candidatesLock)
		{
			// Add candidate to appropriate list.
			if (!getMediaStream().getSuppressPrivateCandidates() && candidate instanceof ICEUdpHostCandidate) {
				hostCandidates.add(candidate);
			}
			else if (!getMediaStream().getSuppressPublicCandidates() && candidate instanceof ICEUdpServerReflexiveCandidate) {
				serverReflexiveCandidates.add(candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate) {
				peerReflexiveCandidates.add(candidate);
			}
			else if (!getMediaStream().getSuppressRelayCandidates() && candidate instanceof ICEUdpRelayedCandidate) {
				relayedCandidates.add(candidate);
			}
			else {
				return false;
			}
		}
		
		// Peer reflexives do not appear in the check list.
		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate)) {
			// Pairing runs outside _candidatesLock on a snapshot of remote candidates; a local
			// IPv4-type address next to a remote candidate of another address type yields no pair,
			// because LocalNetwork must give both the same AddressType.
			for (ICECandidate remoteCandidate : getRemoteCandidates()) {
				AddressType localAddressType = LocalNetwork.getAddressType(candidate.getIPAddress());
				AddressType remoteAddressType = LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
				if (localAddressType == remoteAddressType) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Adding candidate pair (local): {0} to {1}.", new String[] { candidate.toString(), remoteCandidate.toString() });
					}
					
					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate, this);
					// Priority depends on the agent role, so it is assigned before the pair
					// reaches the check list.
					candidatePair.assignPriority(agentRole);
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Same flow as addCandidate, but with no suppression flags: only an unrecognized candidate
	 * type is rejected with false.
	 */
	public boolean addRemoteCandidate(ICECandidate remoteCandidate, ICEAgentRole agentRole) {
		//
		// We use a lock here for thread safety.
		//
		synchronized (_remoteCandidatesLock)
		{
			// Add candidate to appropriate list.
			if (remoteCandidate instanceof ICEUdpHostCandidate) {
				remoteHostCandidates.add(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate) {
				remoteServerReflexiveCandidates.add(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate) {
				remotePeerReflexiveCandidates.add(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpRelayedCandidate) {
				remoteRelayedCandidates.add(remoteCandidate);
			}
			else {
				return false;
			}
		}
		
		// Peer reflexives do not appear in the check list.
		if (!(remoteCandidate instanceof ICEUdpPeerReflexiveCandidate)) {
			// Pairs the new remote candidate with a snapshot of every local candidate from
			// getCandidates, under the same address-type match.
			for (ICECandidate candidate : getCandidates()) {
				AddressType localAddressType = LocalNetwork.getAddressType(candidate.getIPAddress());
				AddressType remoteAddressType = LocalNetwork.getAddressType(remoteCandidate.getIPAddress());
				if (localAddressType == remoteAddressType) {
					if (Log.getIsDebugEnabled()) {
						Log.debugFormat("Adding candidate pair (remote): {0} to {1}", new String[] { candidate.toString(), remoteCandidate.toString() });
					}
					
					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate, this);
					candidatePair.assignPriority(agentRole);
					candidatePair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}
		
		return true;
	}
	
	private boolean _checkingForLiveness;
	
	/**
	 * Returns false only after the active pair is locked and no packet has arrived for more than
	 * _maxTickDifference, and in that case it raises the dead-component event first. The flag
	 * makes a nested call return true at once, and the finally block clears it on every return
	 * path.
	 */
	private boolean checkForLiveness() {
		if (_checkingForLiveness) { return true; }
		_checkingForLiveness = true;
		try {
		
		// If not locked yet then don't perform keep alive.
		if (!_activeCandidateLocked) { return true; }
		
		long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
		// Example: last packet 16 s ago gives 160,000,000 ticks, above the 150,000,000 limit, so
		// the log shows 16000 ms and the method returns false.
		long elapsedTicks = now - _lastReceivedTicks;
		if (elapsedTicks > _maxTickDifference) {
			if (Log.getIsDebugEnabled()) {
				Log.debug(fm.StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(elapsedTicks / 10000L)));
			}
			
			if (getMediaStream() != null) {
				getMediaStream().raiseDeadComponent();
			}
			return false;
		}
		
		return true;
		}
		finally {
			_checkingForLiveness = false;
		}
	}
	
	private int _closeRemaining;
	
	private Object _closeLock;
	
	/**
	 * Setting _closing first makes sendRaw return -1 from now on, including for DTLS close
	 * messages. A DTLS close failure is logged, and shutdown still continues.
	 */
	public void close(String name, CallbackState callbackState) {
		_closing = true;
		
		if (dtlsConnection != null) {
			try {
				dtlsConnection.close();
			}
			catch (Exception ex) {
				Log.warn("Could not close DTLS connection", ex);
			}
			dtlsConnection = null;
		}
		
		ICECandidatePair[] candidatePairs = getNominatedCandidatePairs();
		// The count must be stored before any keep-alive is stopped, because each completion
		// callback decrements it.
		_closeRemaining = ArrayExtensions.getLength(candidatePairs);
		if (_closeRemaining > 0) {
			for (ICECandidatePair candidatePair : candidatePairs) {				
				// Each callback carries the caller's CallbackState, so the last completion can
				// pass it on to closeHostCandidates.
				candidatePair.stopKeepAlive(new CallbackState(new CallbackMethod(this) {
					public void invoke(Object state) {
						closeStopKeepAliveComplete(state);
					}
				}, callbackState));
			}
		}
		else {
			// With no nominated pairs there are no keep-alives to wait for, so sockets close right
			// away.
			closeHostCandidates(callbackState);
		}
	}
	
	/**
	 * Marks whichever DTLS endpoint exists as closed, then closes each host candidate's real
	 * socket, or its virtual socket when there is no real one. The callback runs only when it is
	 * non-null.
	 */
	private void closeHostCandidates(CallbackState callbackState) {
		if (dtlsClient != null) {
			dtlsClient.setClosed(true);
		}
		if (dtlsServer != null) {
			dtlsServer.setClosed(true);
		}
		
		for (ICEUdpHostCandidate hostCandidate : getHostCandidates()) {
			try {
				if (hostCandidate.getSocket() != null) {
					hostCandidate.getSocket().close();
				}
				else {
					hostCandidate.getVirtualSocket().close();
				}
			}
			catch (Exception ex) { }
		}
		
		if (callbackState != null) {
			callbackState.execute();
		}
	}
	
	/**
	 * Only the call that brings the count to zero goes on; with three nominated pairs, the first
	 * two calls return and the third closes the host candidates.
	 */
	final void closeStopKeepAliveComplete(Object state) {
		synchronized (_closeLock) {
			--_closeRemaining;
		
			// Only continue once all keep-alives have stopped.
			if (_closeRemaining > 0) { return; }
		}
		
		// Runs outside _closeLock, so socket closing and the user callback do not hold the lock.
		closeHostCandidates((CallbackState)state);
	}
	
	private ArrayList hostCandidates;
	
	private Object _candidatesLock;
	
	private boolean _activeCandidateLocked;
	
	private Object _activeCandidateLock;
	
	private ICECandidatePair activeCandidatePair;
	
	/**
	 * Ticks divided by 10000 give milliseconds, as the dead-stream log shows, so the limit set in
	 * the constructor is 15000 ms.
	 */
	private long _maxTickDifference;
	
	private boolean _closing;
	
	/**
	 * Goes from Inactive to Running in startDtls, then to Finished or Failed in doDtls; changes
	 * are made under dtlsStateLock.
	 */
	private ICEDtlsState dtlsState;
	
	private Object dtlsStateLock;
	
	private ManagedThread dtlsThread;
	
	private boolean dtlsIsServer;
	
	/**
	 * Outbound handshake records go through sendDTLS to sendRaw, and inbound records are pushed in
	 * by raiseDtls.
	 */
	private DTLSUdpTransport dtlsTransport;
	
	private DTLSTransport dtlsConnection;
	
	private DTLSClient dtlsClient;
	
	private DTLSServer dtlsServer;
	
	private ArrayList serverReflexiveCandidates;
	
	private ArrayList relayedCandidates;
	
	private ArrayList peerReflexiveCandidates;
	
	private Object _remoteCandidatesLock;
	
	private ArrayList remoteHostCandidates;
	
	private ArrayList remoteServerReflexiveCandidates;
	
	private ArrayList remoteRelayedCandidates;
	
	private ArrayList remotePeerReflexiveCandidates;
	
	/**
	 * Runs once on dtlsThread. accept or connect blocks until the peer's records arrive through
	 * raiseDtls, and those records can only arrive over an active pair. Success installs the
	 * Encryptor and sets Finished; any exception sets Failed. Both outcomes then call
	 * concludeProcessing before the loop ends.
	 */
	final void doDtls(ManagedThread thread) {
		thread.loopBegin();
		try {
			TLSContext context = null;
			int dtlsProtectionProfile = 0;
			if (dtlsIsServer) {
				Log.debug("Starting DTLS server key exchange.");
				DTLSServerProtocol server = new DTLSServerProtocol();
				Log.debug("Accepting DTLS client connection.");
				dtlsConnection = server.accept(dtlsServer, dtlsTransport);
				Log.debug("Accepted DTLS client connection.");
				context = dtlsServer.getContext();
				dtlsProtectionProfile = dtlsServer.getSelectedSrtpProtectionProfile();
			}
			else {
				Log.debug("Starting DTLS server key exchange.");
				DTLSClientProtocol client = new DTLSClientProtocol();
				Log.debug("Connecting to DTLS server.");
				dtlsConnection = client.connect(dtlsClient, dtlsTransport);
				Log.debug("Connected to DTLS server.");
				context = dtlsClient.getContext();
				dtlsProtectionProfile = dtlsClient.getSelectedSrtpProtectionProfile();
			}
			
			if (Log.getIsDebugEnabled()) {
				Log.debugFormat("DTLS handshake completed successfully.", new String[0]);
			}

			// Derive the SRTP keys and salts from the DTLS keying material.
			EncryptionMode mode = getEncryptionMode(dtlsProtectionProfile);
			// Uses the DTLS-SRTP exporter label. The 60 bytes split as 16 + 16 + 14 + 14, read in
			// this order: client key, server key, client salt, server salt.
			ByteInputStream keyStream = new ByteInputStream(context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", 60));
			byte[] clientWriteKey = NetworkBuffer.readStream(16, keyStream);
			byte[] serverWriteKey = NetworkBuffer.readStream(16, keyStream);
			byte[] clientWriteSalt = NetworkBuffer.readStream(14, keyStream);
			byte[] serverWriteSalt = NetworkBuffer.readStream(14, keyStream);			
			byte[] encryptionKey = null;
			byte[] encryptionSalt = null;
			byte[] decryptionKey = null;
			byte[] decryptionSalt = null;			
			// Each side encrypts with its own write key and salt and decrypts with the peer's, so
			// the server's encryption key is the client's decryption key.
			if (dtlsIsServer) {
				encryptionKey = serverWriteKey;
				encryptionSalt = serverWriteSalt;
				decryptionKey = clientWriteKey;
				decryptionSalt = clientWriteSalt;
			}
			else {
				encryptionKey = clientWriteKey;
				encryptionSalt = clientWriteSalt;
				decryptionKey = serverWriteKey;
				decryptionSalt = serverWriteSalt;
			}
			
			// Once the encryptor is set, raiseData starts decrypting incoming data instead of
			// dropping it.
			getMediaStream().addDtlsFinalEncryptionMode(mode);
			setEncryptor(new Encryptor(mode, encryptionKey, encryptionSalt, decryptionKey, decryptionSalt));
			
			synchronized (dtlsStateLock) {
				dtlsState = ICEDtlsState.Finished;
			}
		}
		catch (Exception ex) {
			if (!getCompleted()) {
				Log.error("DTLS key exchange failed.", ex);
			}
			
			synchronized (dtlsStateLock) {
				dtlsState = ICEDtlsState.Failed;
			}
		}
		getMediaStream().getAgent().concludeProcessing();
		thread.loopEnd();
	}
	
	/**
	 * Until the pair is locked, each call selects again under _activeCandidateLock, so the result
	 * follows new nominations; after locking, the stored pair is returned without taking the lock.
	 * The result is null when no pair is nominated.
	 */
	public ICECandidatePair getActiveCandidatePair() {
		if (!_activeCandidateLocked) {
			synchronized (_activeCandidateLock) {
				if (!_activeCandidateLocked) {
					return selectActiveCandidatePair();
				}
			}
		}
			
		return activeCandidatePair;
	}
	
	/**
	 * Returns a new array ordered host, server reflexive, relayed, then peer reflexive, so later
	 * list changes do not affect it.
	 */
	public ICECandidate[] getCandidates() {
		ArrayList list = new ArrayList();
		
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_candidatesLock)
		{
			for (ICEUdpHostCandidate candidate : (ArrayList<ICEUdpHostCandidate>)hostCandidates) {
				list.add(candidate);
			}
			for (ICEUdpServerReflexiveCandidate candidate :
				(ArrayList<ICEUdpServerReflexiveCandidate>)serverReflexiveCandidates) {
				list.add(candidate);
			}
			for (ICEUdpRelayedCandidate candidate : (ArrayList<ICEUdpRelayedCandidate>)relayedCandidates) {
				list.add(candidate);
			}
			for (ICEUdpPeerReflexiveCandidate candidate : (ArrayList<ICEUdpPeerReflexiveCandidate>)peerReflexiveCandidates) {
				list.add(candidate);
			}
		}
		
		return (ICECandidate[])list.toArray(new ICECandidate[0]);
	}
	
	public ICECheckList getCheckList() {
		return _checkList;
	}
	
	public boolean getCompleted() {
		return completed;
	}
	
	public ICEDtlsState getDtlsState() {
		return dtlsState;
	}
	
	/**
	 * Inverse of getSrtpProtectionProfile for the four known profiles; any other value gives Null.
	 */
	private static EncryptionMode getEncryptionMode(int srtpProtectionProfile) {
		EncryptionMode ret = EncryptionMode.Null;
		if (srtpProtectionProfile == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80) {
			ret = EncryptionMode.Default;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32) {
			ret = EncryptionMode.Aes128Weak;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80) {
			ret = EncryptionMode.NullStrong;
		}
		else if (srtpProtectionProfile == SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32) {
			ret = EncryptionMode.NullWeak;
		}
		return ret;
	}
	
	public Encryptor getEncryptor() {
		return _encryptor;
	}
	
	/**
	 * Stops at the first nominated pair; an empty valid list gives false.
	 */
	public boolean getHasNominated() {
		boolean val = false;
		ICECandidatePair candidatePairs[] = getValidList().getCandidatePairs();

		for (ICECandidatePair candidatePair : candidatePairs) {
			if (candidatePair.getNominated()) {
				val = true;
				break;
			}
		}
		
		return val;
	}
	
	public boolean getHasValid() {
		return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
	}
	
	public ICEUdpHostCandidate[] getHostCandidates() {
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_candidatesLock)
		{
			return (ICEUdpHostCandidate[])hostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}
	
	public ICEUdpHostCandidate[] getHostRemoteCandidates() {
		synchronized (_remoteCandidatesLock)
		{
			return (ICEUdpHostCandidate[])remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}
	
	public int getId() {
		return _id;
	}
	
	public ICEMediaStream getMediaStream() {
		return _mediaStream;
	}
	
	/**
	 * Keeps valid-list order, which matters because selectActiveCandidatePair keeps the earliest
	 * pair on a priority tie; it returns an empty array when nothing is nominated.
	 */
	public ICECandidatePair[] getNominatedCandidatePairs() {
		ArrayList list = new ArrayList();

		ICECandidatePair candidatePairs[] = getValidList().getCandidatePairs();

		for (ICECandidatePair candidatePair : candidatePairs) {
			if (candidatePair.getNominated()) {
				list.add(candidatePair);
			}
		}
		
		return (ICECandidatePair[])list.toArray(new ICECandidatePair[0]);
	}
	
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates() {
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_candidatesLock)
		{
			return (ICEUdpPeerReflexiveCandidate[])peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}
	
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates() {
		synchronized (_remoteCandidatesLock)
		{
			return (ICEUdpPeerReflexiveCandidate[])remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}
	
	public ICEUdpRelayedCandidate[] getRelayedCandidates() {
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_candidatesLock)
		{
			return (ICEUdpRelayedCandidate[])relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates() {
		synchronized (_remoteCandidatesLock)
		{
			return (ICEUdpRelayedCandidate[])remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	/**
	 * Same ordering and snapshot behaviour as getCandidates, taken under the remote lock.
	 */
	public ICECandidate[] getRemoteCandidates() {
		ArrayList list = new ArrayList();
		
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_remoteCandidatesLock)
		{
			for (ICEUdpHostCandidate candidate : (ArrayList<ICEUdpHostCandidate>)remoteHostCandidates) {
				list.add(candidate);
			}
			for (ICEUdpServerReflexiveCandidate candidate :
				(ArrayList<ICEUdpServerReflexiveCandidate>)remoteServerReflexiveCandidates) {
				list.add(candidate);
			}
			for (ICEUdpRelayedCandidate candidate : (ArrayList<ICEUdpRelayedCandidate>)remoteRelayedCandidates) {
				list.add(candidate);
			}
			for (ICEUdpPeerReflexiveCandidate candidate :
				(ArrayList<ICEUdpPeerReflexiveCandidate>)remotePeerReflexiveCandidates) {
				list.add(candidate);
			}
		}
		
		return (ICECandidate[])list.toArray(new ICECandidate[0]);
	}
	
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates() {
		//
		// We use a lock here for thread safety. It is possible that
		// we will be superceeded by another thread.
		//
		synchronized (_candidatesLock)
		{
			return (ICEUdpServerReflexiveCandidate[])serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}
	
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates() {
		synchronized (_remoteCandidatesLock)
		{
			return (ICEUdpServerReflexiveCandidate[])remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}
	
	/**
	 * Modes other than the four listed produce 0 in the profile array built by initializeDtls.
	 */
	private static int getSrtpProtectionProfile(EncryptionMode encryptionMode) {
		int ret = 0;
		if (encryptionMode == EncryptionMode.Default) {
			ret = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;
		}
		else if (encryptionMode == EncryptionMode.Aes128Weak) {
			ret = SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32;
		}
		else if (encryptionMode == EncryptionMode.NullStrong) {
			ret = SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80;
		}
		else if (encryptionMode == EncryptionMode.NullWeak) {
			ret = SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32;
		}
		return ret;
	}
	
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}
	
	public ICEValidList getValidList() {
		return _validList;
	}
	
	/**
	 * All lists, locks and DTLS fields are set before the id and media stream, so no getter sees a
	 * null list.
	 */
	public ICEComponent (int id, ICEMediaStream mediaStream) {
		this.completed = false;
		this._closing = false;
		this.dtlsIsServer = false;

		_candidatesLock = new Object();
		hostCandidates = new ArrayList();
		serverReflexiveCandidates = new ArrayList();
		peerReflexiveCandidates = new ArrayList();
		relayedCandidates = new ArrayList();
		_remoteCandidatesLock = new Object();
		remoteHostCandidates = new ArrayList();
		remoteServerReflexiveCandidates = new ArrayList();
		remotePeerReflexiveCandidates = new ArrayList();
		remoteRelayedCandidates = new ArrayList();
		_activeCandidateLocked = false;
		_activeCandidateLock = new Object();
		activeCandidatePair = null;
		_maxTickDifference = 15000L * 10000;
		_checkingForLiveness = false;
		_closeRemaining = 0;
		_closeLock = new Object();
		dtlsState = ICEDtlsState.Inactive;
		dtlsStateLock = new Object();
		dtlsThread = null;
		this.dtlsTransport = null;
		this.dtlsConnection = null;
		this.dtlsClient = null;
		this.dtlsServer = null;
		
		setId(id);
		setMediaStream(mediaStream);
		// Four random bytes read in network byte order give the synchronization source.
		byte[] ssrcBytes = new byte[4];
		LockedRandomizer.nextBytes(ssrcBytes);
		setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(ssrcBytes, 0));
		setCheckList(new ICECheckList());
		setValidList(new ICEValidList());
	}
	
	/**
	 * Must run before startDtls. Role choice: Active makes this side the DTLS client and Passive
	 * makes it the server; any other role lets the controlling ICE agent be the server. For
	 * example, a Controlling agent with neither role acts as server.
	 */
	public void initializeDtls(EncryptionRole dtlsEncryptionRole, ICEAgentRole agentRole, EncryptionMode[] supportedModes, Certificate localCertificate) {
		// Values.
		dtlsTransport = new DTLSUdpTransport(1500, new DataReceivedDelegate(this) {
			public void invoke(byte[] data) {
				sendDTLS(data);
			}
		});
		
		// This code needs to workout whether this client will act as the DTLS client
		// or server.
		if (dtlsEncryptionRole == EncryptionRole.Active) {
			// We are the DTLS client.
			dtlsIsServer = false;
		}
		else if (dtlsEncryptionRole == EncryptionRole.Passive) {
			// We are the DTLS server.
			dtlsIsServer = true;
		}
		else {
			// The controlling agent acts as the DTLS server.
			dtlsIsServer = (agentRole == ICEAgentRole.Controlling);
		}
		
		// Convert our supported encryption modes to protection profiles.
		int[] srtpProtectionProfiles = new int[ArrayExtensions.getLength(supportedModes)];
		for (int c = 0; c < ArrayExtensions.getLength(supportedModes); c++) {
			srtpProtectionProfiles[c] = getSrtpProtectionProfile(supportedModes[c]);
		}
		// Only one of dtlsServer and dtlsClient is created; the other stays null, which
		// closeHostCandidates checks.
		if (dtlsIsServer) {
			dtlsServer = new DTLSServer(localCertificate);
			dtlsServer.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
			// A TLSFatalAlert thrown from the verifier aborts the handshake, so doDtls ends in
			// Failed.
			dtlsServer.addClientCertificateReceived(new TLSClientCertificateReceivedDelegate(this) {
				public void invoke(TLSClientCertificateReceivedArgs args) throws TLSFatalAlert {
					verifyRemoteClientCertificate(args);
				}
			});
		}
		else {
			dtlsClient = new DTLSClient(localCertificate);
			dtlsClient.setSupportedSrtpProtectionProfiles(srtpProtectionProfiles);
			dtlsClient.getAuthentication().addServerCertificateReceived(new TLSServerCertificateReceivedDelegate(this) {
				public void invoke(TLSServerCertificateReceivedArgs args) throws TLSFatalAlert {
					verifyRemoteServerCertificate(args);
				}
			});
		}
	}
	
	/**
	 * Fixes the selection, after which getActiveCandidatePair stops reselecting and
	 * checkForLiveness starts measuring. The clock is reset here so the silence measured starts at
	 * the lock and not at the last earlier packet. The log line calls toString on the selected
	 * pair, so at least one nominated pair is expected.
	 */
	public void lockActiveCandidatePair() {
		synchronized (_activeCandidateLock) {
			activeCandidatePair = selectActiveCandidatePair();
			_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
			_activeCandidateLocked = true;
		}
		
		Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { activeCandidatePair.toString(), getMediaStream().getSdpMediaType() });
	}
	
	/**
	 * Data is dropped until an Encryptor exists. RTP decryption is tried first; if it returns
	 * null, RTCP is tried. A null RTCP result is dropped silently, an empty array is logged as
	 * unparsable, and exceptions are logged as decryption failures.
	 */
	void raiseData(byte[] data, ICECandidate candidate, TransportAddress recipient) {
		receivedSomething();
		
		if (getMediaStream() != null && getEncryptor() != null) {
			try {
				RTPPacket packet = getEncryptor().decryptRTP(data);
				if (packet == null) {
					RTCPPacket[] packets = getEncryptor().decryptRTCP(data);
					if (packets != null) {
						if (ArrayExtensions.getLength(packets) == 0) {
							Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { recipient.toString() });
						}
						else {
							getMediaStream().processRTCPPackets(packets, candidate, recipient);
						}
					}
				}
				else {
					getMediaStream().processRTPPacket(packet, candidate, recipient);
				}
			}
			catch (Exception ex) {
				Log.warn(fm.StringExtensions.format("Could not decrypt data from {0}.", recipient.toString()), ex);
			}
		}
	}
	
	/**
	 * Errors are logged instead of thrown, so a bad DTLS record does not reach the caller.
	 */
	void raiseDtls(byte[] data, ICECandidate candidate, TransportAddress recipient) {
		try {
			receivedSomething();
			dtlsTransport.deliverReceivedPacket(data);
		}
		catch (Exception ex) {
			Log.warn(fm.StringExtensions.format("Could not process DTLS packet from {0}.", recipient.toString()), ex);
		}
	}
	
	/**
	 * Refreshes liveness before forwarding the STUN request, even when no media stream is
	 * attached.
	 */
	void raiseRequest(STUNMessage request, ICECandidate candidate, TransportAddress recipient) {
		receivedSomething();
		
		if (getMediaStream() != null) {
			getMediaStream().raisePeerRequest(request, candidate, recipient);
		}
	}
	
	/**
	 * The three send hooks report false only once checkForLiveness finds the locked path dead.
	 */
	boolean raiseSendData() {
		return sendingSomething();
	}
	
	boolean raiseSendRequest() {
		return sendingSomething();
	}
	
	boolean raiseSendResponse() {
		return sendingSomething();
	}
	
	private void receivedSomething() {
		_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}
	
	/**
	 * Removes the candidate from its local list only; the check list is not touched.
	 */
	public void removeCandidate(ICECandidate candidate) {
		//
		// We use a lock here for thread safety. It is possible
		// that a thread will call addCandidate while we are in this
		// method.
		//
		synchronized (_candidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate) {
				hostCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate) {
				serverReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate) {
				peerReflexiveCandidates.remove(candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate) {
				relayedCandidates.remove(candidate);
			}
		}
	}
	
	/**
	 * Mirror of removeCandidate for remote lists, under the remote lock.
	 */
	public void removeRemoteCandidate(ICECandidate remoteCandidate) {
		//
		// We use a lock here for thread safety. It is possible that
		// another thread could call addRemoteCandidate while we
		// are in this method.
		//
		synchronized (_remoteCandidatesLock)
		{
			if (remoteCandidate instanceof ICEUdpHostCandidate) {
				remoteHostCandidates.remove(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpServerReflexiveCandidate) {
				remoteServerReflexiveCandidates.remove(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpPeerReflexiveCandidate) {
				remotePeerReflexiveCandidates.remove(remoteCandidate);
			}
			else if (remoteCandidate instanceof ICEUdpRelayedCandidate) {
				remoteRelayedCandidates.remove(remoteCandidate);
			}
		}
	}
	
	/**
	 * Picks the nominated pair with the highest priority, and a strict comparison keeps the
	 * earliest pair on ties. With priorities 5, 9, 9 it returns the second pair.
	 */
	private ICECandidatePair selectActiveCandidatePair() {
		ICECandidatePair activeCandidatePair = null;
		
		ICECandidatePair[] candidatePairs = getNominatedCandidatePairs();
		if (ArrayExtensions.getLength(candidatePairs) == 0) {
			activeCandidatePair = null;
		}
		else {
			activeCandidatePair = candidatePairs[0];
			if (ArrayExtensions.getLength(candidatePairs) > 1) {
				for (int c = 1; c < ArrayExtensions.getLength(candidatePairs); c++) {
					ICECandidatePair candidatePair = candidatePairs[c];
					if (candidatePair.getPriority() > activeCandidatePair.getPriority()) {
						activeCandidatePair = candidatePair;
					}
				}
			}
		}
		
		return activeCandidatePair;
	}
	
	final void sendDTLS(byte[] data) {
		sendRaw(data);
	}
	
	private boolean sendingSomething() {
		return checkForLiveness();
	}
	
	/**
	 * Returns -1 while closing or when no active pair exists. Data goes through the message broker
	 * of the local candidate's host candidate; a relayed local candidate also passes its server
	 * address, and other candidates pass null.
	 */
	public int sendRaw(byte[] data) {
		if (_closing) { return -1; }
		
		ICECandidatePair candidatePair = getActiveCandidatePair();
		if (candidatePair != null) {
			ICEUdpHostCandidate hostCandidate = (ICEUdpHostCandidate)candidatePair.getLocalCandidate().getHostCandidate();
			TransportAddress serverAddress = null;
			if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
				serverAddress = ((ICEUdpRelayedCandidate)candidatePair.getLocalCandidate()).getServerAddress();
			}
			candidatePair.notifyDataSent();
			int ret = hostCandidate.getMessageBroker().sendData(data, candidatePair.getRemoteCandidate(), serverAddress);
			if (ret == -1) {
				// A broker result of -1 becomes an unchecked exception, so callers see the closed
				// socket as a throw instead of a return value.
				throw ICEComponent.<RuntimeException>rethrow(new Exception("Socket closed."));
			}
			return ret;
		}
		
		return -1;
	}
	
	private void setCheckList(ICECheckList value) {
		_checkList = value;
	}
	
	public void setCompleted() {
		completed = true;
	}
	
	public void setEncryptor(Encryptor value) {
		_encryptor = value;
	}
	
	private void setId(int value) {
		_id = value;
	}
	
	private void setMediaStream(ICEMediaStream value) {
		_mediaStream = value;
	}
	
	private void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}
	
	private void setValidList(ICEValidList value) {
		_validList = value;
	}
	
	/**
	 * Only a call made while the state is Inactive starts the handshake. Setting Running inside
	 * the lock keeps two concurrent calls from both creating a thread.
	 */
	public void startDtls() {
		synchronized (dtlsStateLock) {
			if (dtlsState != ICEDtlsState.Inactive) {
				// DTLS has already been started.
				return;
			}
			dtlsState = ICEDtlsState.Running;
		}
		
		dtlsThread = new ManagedThread(new ManagedLoopDelegate(this) {
			public void work(ManagedThread thread) {
				doDtls(thread);
			}
		});
		// As a background thread it does not keep the process alive if the handshake is still
		// blocked.
		dtlsThread.setIsBackground(true);
		dtlsThread.start();
	}
	
	@Override
	public String toString() {
		return IntegerExtensions.toString(getId());
	}
	
	/**
	 * Takes the first certificate of the peer chain; a missing or empty chain fails with
	 * bad_certificate. The fingerprint algorithm name is lowercased, so "SHA-256" selects SHA-256
	 * and "SHA1" selects SHA-1; any other name fails with access_denied.
	 */
	private void verifyRemoteCertificate(TLSCertificate peerCertificate) throws TLSFatalAlert {
		if (peerCertificate == null || peerCertificate.getCertificates() == null || ArrayExtensions.getLength(peerCertificate.getCertificates()) == 0) {
			throw new TLSFatalAlert(AlertDescription.bad_certificate);
		}
		
		X509Certificate foundCertificate = peerCertificate.getCertificates()[0];
		String algorithm = fm.StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprintAlgorithm());
		String foundFingerprint = null;
		if (algorithm.equals("sha2") || algorithm.equals("sha256") || algorithm.equals("sha-256")) {
			foundFingerprint = foundCertificate.getSha256FingerprintString();
		}
		else if (algorithm.equals("sha") || algorithm.equals("sha1") || algorithm.equals("sha-1")) {
			foundFingerprint = foundCertificate.getSha1FingerprintString();
		}
		else {
			throw new TLSFatalAlert(AlertDescription.access_denied);
		}
		
		foundFingerprint = fm.StringExtensions.toLower(foundFingerprint);
		// Colons are removed and case is lowered, so "AB:CD:EF" becomes "abcdef" and can be
		// compared with the certificate's lowercased fingerprint; a mismatch fails with
		// access_denied.
		String remoteFingerprint = fm.StringExtensions.toLower(getMediaStream().getDtlsRemoteFingerprint().replace(":", ""));
		if (foundFingerprint == null ? foundFingerprint != remoteFingerprint : !foundFingerprint.equals(remoteFingerprint)) {
			throw new TLSFatalAlert(AlertDescription.access_denied);
		}
	}
	
	/**
	 * Used as the server's client-certificate callback, registered in initializeDtls.
	 */
	final void verifyRemoteClientCertificate(TLSClientCertificateReceivedArgs args) throws TLSFatalAlert {
		verifyRemoteCertificate(args.getClientCertificate());
	}
	
	/**
	 * Used as the client's server-certificate callback, registered in initializeDtls.
	 */
	final void verifyRemoteServerCertificate(TLSServerCertificateReceivedArgs args) throws TLSFatalAlert {
		verifyRemoteCertificate(args.getServerCertificate());
	}
	
	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable passes through. Callers write
		// throw rethrow(...), which lets Java's flow analysis treat the line as a throw; no
		// RuntimeException is ever returned.
		throw (T) thrown;
	}
}
