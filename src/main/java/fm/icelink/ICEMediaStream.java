/*
 * Holds per-stream ICE settings and acts as an event hub. Flags choose which candidate kinds to
 * suppress, and the DTLS fields hold the remote fingerprint, its algorithm and the allowed final
 * encryption modes. Handlers register under one of four event names, and each process or raise
 * call invokes every handler for that name synchronously, in registration order, with one state
 * object. That object is the stream itself for dead components, the RTP packet, the RTCP packet
 * array or the STUN request. The candidate and recipient arguments are not passed on.
 */
package fm.icelink;

import java.util.*;
import java.util.concurrent.*;

public class ICEMediaStream
{
	private ICEAgent _agent;

	private String _sdpMediaType;

	private boolean _suppressPrivateCandidates;

	private boolean _suppressPublicCandidates;

	private boolean _suppressRelayCandidates;

	private String _dtlsRemoteFingerprint;

	private String _dtlsRemoteFingerprintAlgorithm;

	/**
	 * Keeps insertion order and duplicates; getDtlsFinalEncryptionModes returns a snapshot array.
	 */
	private List<EncryptionMode> _dtlsFinalEncryptionModes = new CopyOnWriteArrayList<>();

	/**
	 * Maps each event name to its handler list; the concurrent map and copy-on-write lists let
	 * registering and raising happen on different threads.
	 */
	private Map<String, List<CallbackMethod>> _handlers = new ConcurrentHashMap<>();

	public ICEMediaStream(ICEAgent agent, String sdpMediaType) {
		_agent = agent;
		_sdpMediaType = sdpMediaType;
	}

	public ICEAgent getAgent() {
		return _agent;
	}

	public String getSdpMediaType() {
		return _sdpMediaType;
	}

	public boolean getSuppressPrivateCandidates() {
		return _suppressPrivateCandidates;
	}

	public void setSuppressPrivateCandidates(boolean value) {
		_suppressPrivateCandidates = value;
	}

	public boolean getSuppressPublicCandidates() {
		return _suppressPublicCandidates;
	}

	public void setSuppressPublicCandidates(boolean value) {
		_suppressPublicCandidates = value;
	}

	public boolean getSuppressRelayCandidates() {
		return _suppressRelayCandidates;
	}

	public void setSuppressRelayCandidates(boolean value) {
		_suppressRelayCandidates = value;
	}

	public String getDtlsRemoteFingerprint() {
		return _dtlsRemoteFingerprint;
	}

	public void setDtlsRemoteFingerprint(String value) {
		_dtlsRemoteFingerprint = value;
	}

	public String getDtlsRemoteFingerprintAlgorithm() {
		return _dtlsRemoteFingerprintAlgorithm;
	}

	public void setDtlsRemoteFingerprintAlgorithm(String value) {
		_dtlsRemoteFingerprintAlgorithm = value;
	}

	public void addDtlsFinalEncryptionMode(EncryptionMode mode) {
		_dtlsFinalEncryptionModes.add(mode);
	}

	public EncryptionMode[] getDtlsFinalEncryptionModes() {
		return _dtlsFinalEncryptionModes.toArray(new EncryptionMode[0]);
	}

	public void addOnDeadComponent(CallbackMethod handler) {
		addOn("DeadComponent", handler);
	}

	public void addOnRTPPacket(CallbackMethod handler) {
		addOn("RTPPacket", handler);
	}

	public void addOnRTCPPackets(CallbackMethod handler) {
		addOn("RTCPPackets", handler);
	}

	public void addOnPeerRequest(CallbackMethod handler) {
		addOn("PeerRequest", handler);
	}

	public void raiseDeadComponent() {
		raise("DeadComponent", this);
	}

	public void processRTPPacket(RTPPacket packet, ICECandidate candidate, TransportAddress recipient) {
		raise("RTPPacket", packet);
	}

	public void processRTCPPackets(RTCPPacket[] packets, ICECandidate candidate, TransportAddress recipient) {
		raise("RTCPPackets", packets);
	}

	public void raisePeerRequest(STUNMessage request, ICECandidate candidate, TransportAddress recipient) {
		raise("PeerRequest", request);
	}

	private void addOn(String event, CallbackMethod handler) {
		// computeIfAbsent creates each event's list atomically, so concurrent first registrations
		// for the same event end up in one list.
		_handlers.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(handler);
	}

	private void raise(String event, Object state) {
		// An event with no handlers does nothing. A handler that throws stops the handlers after
		// it, and the exception reaches the caller.
		for (CallbackMethod handler : _handlers.getOrDefault(event, List.of())) {
			handler.invoke(state);
		}
	}
}
