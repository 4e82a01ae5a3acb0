// Stand-in: the interface of the SMS gateway, another app on the device bound over AIDL, written
// from its callers (MainTrgFire.sendToIadl, MainActivity). Debian's aidl turns it into Java
// (src/build/android-res.sh).
package caltaro.anote;

interface ISmsService {
    void sendMessage(String address, String text);
    List<String> getSubscriberPhones();
    List<String> getSubscriberNames();
}
