// Stand-in for what a real phone reports about its devices, which MicroEmulator's default phone doesn't: that it has
// a camera (snapshots as JPEG or PNG), audio capture, an address book (JSR-75 PIM) and SMS. The devices themselves
// are the stand-ins in stubs/javax/microedition/media (camera, microphone, clips), stubs/javax/microedition/pim and
// stubs/org/microemu/cldc/sms. Loaded by MicroEmulator at start with "--impl org.microemu.standin.PhoneDevices".
package org.microemu.standin;

import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class PhoneDevices implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		MIDletSystemProperties.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
		MIDletSystemProperties.setProperty("supports.audio.capture", "true");
		MIDletSystemProperties.setProperty("audio.encodings", "encoding=audio/wav");
		MIDletSystemProperties.setProperty("microedition.pim.version", "1.0");
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
