/*
 * Holds the raw package-name tables that PackageWhitelist turns into its public lists.
 * PackageWhitelist decodes each Base64 string in encodedIgnoredPackages into decodedPackages and
 * merges those names into protectedPackages and installedAndKnownPackages. knownAppPackages is
 * merged into protectedPackages and is also exposed as it stands. systemPackages reaches
 * PackageWhitelist only as the deprecated oemPackages list. It takes no part in building
 * protectedPackages, which takes its system entries from the installed packages instead. Several
 * names appear in more than one table, and a HashSet-built list keeps them once.
 */
package cleaner.brk.security5.whitelist;

/**
 * Holds only static arrays with no methods. Their initialisers run when PackageWhitelist first
 * reads this class, so every table is filled before any whitelist list is built from it.
 */
public class PackageLists {

    // Base64 编码的包名
    static final String[] encodedIgnoredPackages = {
            "Y29tLmxpb25tb2JpLmJhdHRlcnk=", "Y29tLmxpb25tb2JpLmV6bG9ja2Vy",
            "Y29tLmxpb25tb2JpLmZsYXNobGlnaHQ=", "Y29tLmxpb25tb2JpLm5ldG1hc3Rlcg==",
            "Y29tLmxpb25tb2JpLnBvd2VyY2xlYW4=", "Y29tLmxpb25tb2JpLnBvd2VybG9jaw==",
            "Y29tLnF1aWNrLmdhbWVib29zdGVy", "Y29tLnBsYXllci5zcGlkZXI=",
            "Y29tLmxtLnBvd2Vyc2VjdXJpdHk=", "Y29tLnZpdmkuY2xlYW4=", "Y29tLmhpYXBwLmJhdHRlcnk=",
            "Y29tLmZhc3RhcHAubmV0d29yaw==", "Y29tLnNvZnRsYWIubmV0d29yaw==", "Y29tLnNpbXBsZS5jbGVhbg==",
            "Y29tLmhpYXBwLmhpYmF0dGVyeQ==",
    };

    /**
     * Merged into protectedPackages and also exposed unchanged as PackageWhitelist's
     * knownAppPackages. A name listed twice appears once in protectedPackages, because that list
     * is built through a HashSet. It stays twice in PackageWhitelist's knownAppPackages, which
     * wraps this array with Arrays.asList and keeps its order. The app's own package is included, so it always lands in
     * protectedPackages.
     */
    static final String[] knownAppPackages = {
            "cleaner.brk.security5", "co.vine.android", "com.inputdev.android.input.simeji",
            "com.alarmclock.xtreme", "com.android.bluetooth", "com.android.contacts", "com.android.incallui",
            "com.android.keyguard", "com.android.mms", "com.android.nfc", "com.android.providers.applications",
            "com.android.providers.contacts", "com.android.providers.telephony", "com.android.providers.userdictionary",
            "com.android.systemui", "com.apusapps.launcher", "com.baidu.input_mi", "com.bel.android.dspmanager",
            "com.bumptech.bumpga", "com.campmobile.launcher", "com.celltick.lockscreen",
            "com.celltick.lockscreen.theme.teXet_blue", "com.celltick.lockscreen.theme.teXet_white",
            "com.chainton.danke.reminder", "com.clocktalent", "com.dianxinos.clock", "com.discovercircle10",
            "com.elinasoft.alarmclock", "com.enflick.android.TextNow", "com.facebook.katana", "com.facebook.orca",
            "com.gau.go.launcherex", "com.gau.go.launcherex.gowidget.weatherwidget", "com.gau.go.toucherpro",
            "com.gau.go.touchhelperex", "com.gau.go.weatherex.theme.gowidget.blacktransparentskin",
            "com.getup.activity", "com.glidetalk.glideapp", "com.gogii.textplus", "com.google.android.apps.googlevoice",
            "com.google.android.apps.plus", "com.google.android.backup", "com.google.android.gms",
            "com.google.android.gsf", "com.google.android.gsf.login", "com.google.android.inputmethod.pinyin",
            "com.google.android.location", "com.google.android.syncadapters.bookmarks",
            "com.google.android.syncadapters.contacts", "com.google.android.talk", "com.google.process.gapps",
            "com.groupme.android", "com.handcent.nextsms", "com.handmark.tweetcaster", "com.clockdev.clock",
            "com.htc.Weather", "com.htc.contacts", "com.htc.provider.settings", "com.huawei.android.totemweather",
            "com.huawei.android.totemweather ", "com.ijinshan.duba", "com.jb.gosms", "com.jbapps.contactpro",
            "com.kakao.talk", "com.keek", "com.lewa.providers.mmsfavorite", "com.lge.android.atservice",
            "com.lge.clock", "com.lge.drmservice", "com.lge.keepscreenon", "com.lge.mlt", "com.lge.music",
            "com.lge.sizechangable.email", "com.lge.sizechangable.favoritecontacts", "com.lge.sizechangable.memo",
            "com.lge.sizechangable.weather", "com.lge.systemservice", "com.lge.task", "com.lge.voicerecorder",
            "com.lhs.speakclock", "com.linkedin.android", "com.littleinc.MessageMe", "com.loudtalks", "com.magicjack",
            "com.maize.digitalClock", "com.malangstudio.alarmmon", "com.mediafriends.chime", "com.milink.service",
            "com.miui.backup", "com.miui.cloudbackup", "com.miui.providers.weather", "com.miui.sdk", "com.miui.voip",
            "com.miui.yellowpage", "com.moji.mjweather", "com.moji.mjweather ", "com.mrnumber.blocker",
            "com.myyearbook.m", "com.nextdev.alarm", "com.nixpa.kik.video", "com.nuance.xt9.input",
            "com.okcupid.okcupid", "com.oovoo", "com.p1.chompsms", "com.path", "com.pinger.ppa", "com.pinger.textfree",
            "com.qualcomm.timeservice", "com.rebelvox.voxer", "com.redbend.vdmc", "com.ristone.android.maclock",
            "com.seelink.deskalarm", "com.sgiggle.production", "com.sixtyphotos.app", "com.skype.raider",
            "com.snapchat.android", "com.sohu.inputmethod.sogou", "com.talkatone.android", "com.teamnet.ring.main",
            "com.tencent.android.pad", "com.tencent.androidqqmail", "com.tencent.hd.qq", "com.tencent.minihd.qq",
            "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.qqcalendar", "com.teslacoilsw.launcher",
            "com.textmeinc.textme", "com.truecaller", "com.tumblr", "com.twitter.android", "com.urbandroid.sleep",
            "com.vonage.TimeToCall", "com.vp.alarmClockPlusDock", "com.vp.alarmClockPlusV1", "com.whatsapp",
            "com.xiaomi.gamecenter.sdk.service", "com.xiaomi.payment", "com.xone.xoneclock",
            "com.yahoo.mobile.client.android.im", "com.yulong.android.contacts.dial", "com.zdworks.android.pad.zdclock",
            "com.zdworks.android.zdclock", "com.zlango.zms", "jp.naver.line.android", "kik.android",
            "magic.studio.widget.hdclock", "mx.livewallpaper.clock", "net.comcast.ottclient", "org.woodroid.alarmlady",
            "sina.mobile.tianqitong", "me.onemobile.android", "com.hiapk.marketpho", "com.baidu.appsearch",
            "com.wandoujia.phoenix2", "com.wandoujia.phoenix2.usbproxy", "com.xiaomi.mitunes", "com.quick.cleaner",
            "com.make.money", "com.lionmobi.battery", "com.mivamobi.locker", "com.dsi.ant.server",
            "com.qualcomm.location", "com.astrill.astrillvpn", "com.github.shadowsocks",
            "free.vpn.unblock.proxy.vpnmaster", "com.vpndev.supervpnfree", "net.openvpn.openvpn",
            "com.easyovpn.easyovpn", "org.hola", "hotspotshield.android.vpn", "com.freevpnintouch", "com.aed.droidvpn",
            "com.avast.android.vpn", "free.vpn.unblock.proxy.vpnmaster", "com.muziwan.installer",
            "ne.lushi.lushilauncher", "com.lionmobi.powerlock", "com.kayak.studio.videotogif",
            "led.s8.torch.flashlight.interna", "com.antivirus.mobilesecurity", "com.ascal.pdfreader.pdfviewer",
            "com.bullmobi.powerscan", "com.expressvpn.vpn", "com.lionmobi.ezlocker", "com.player.spider",
    };


    /**
     * Exposed only as PackageWhitelist.oemPackages through Arrays.asList, which keeps this order
     * and any repeats. Unlike knownAppPackages, it is never merged into protectedPackages. Several
     * names, among them the app's own package and com.android.bluetooth, also appear in
     * knownAppPackages.
     */
    static final String[] systemPackages = {
            "com.android.MtpApplication", "com.android.bluetooth", "com.android.contacts",
            "com.android.dolbymobileaudioeffect", "com.android.inputmethod.latin", "com.android.keyguard",
            "com.android.launcher", "com.android.mms", "com.android.nfc", "com.android.providers.applications",
            "com.android.providers.security", "com.android.providers.telephony", "com.android.server.device.enterprise",
            "com.android.server.vpn.enterprise", "com.android.smspush", "com.android.sr", "com.android.stk",
            "com.android.systemui", "com.baidu.input", "com.bel.android.dspmanager", "com.broadcom.bt.app.system",
            "com.ctc.epush", "com.cyanogenmod.cmparts", "com.cyanogenmod.trebuchet", "com.dolby", "com.dsi.ant.server",
            "com.google.android.inputmethod.pinyin", "com.google.newbeetouch", "com.htc.android.htcime",
            "com.htc.contacts", "com.huawei.android.launcher", "com.huawei.android.remotecontrol", "com.huawei.pmqos",
            "com.huawei.powersavingmode", "com.iflytek.inputmethod.pad", "com.lbe.security.miui", "com.lewa.birdview",
            "com.lewa.launcher5", "com.lewa.lipservice", "com.lewa.providers.sensor", "com.mediatek.bluetooth",
            "com.mediatek.voicecommand", "com.miui.antispam", "com.miui.home", "com.miui.mihome2", "com.miui.whetstone",
            "com.newbee.datausage", "com.newbee.optimize", "com.newbee.settings",
            "com.samsung.android.app.galaxyfinder", "com.samsung.android.providers.context",
            "com.samsung.android.writingbuddyservice", "com.samsung.indexservice", "com.samsung.inputmethod",
            "com.sec.android.Kies", "com.sec.android.app.FlashBarService", "com.sec.android.app.bluetoothtest",
            "com.sec.android.app.clockpackage", "com.sec.android.app.keyguard", "com.sec.android.app.launcher",
            "com.sec.android.app.phoneutil", "com.sec.android.app.popupuireceiver",
            "com.sec.android.app.servicemodeapp", "com.sec.android.app.tmserver", "com.sec.android.app.twdvfs",
            "com.sec.android.daemonapp.ap.sinastock.stockclock", "com.sec.android.inputmethod",
            "com.sec.android.pagebuddynotisvc", "com.sec.android.provider.logsprovider",
            "com.sec.android.providers.downloads", "com.sec.android.sCloudRelayData", "com.sec.android.signaturelock",
            "com.sec.android.widgetapp.alarmclock", "com.sec.android.widgetapp.ap.hero.sinaweather",
            "com.sec.android.widgetapp.ap.hero.sinaweather.widget", "com.sec.android.widgetapp.dualclockanalog",
            "com.sec.ccl.csp.app.secretwallpaper.themetwo", "com.sec.factory", "com.sec.knox.containeragent",
            "com.sec.knox.eventsmanager", "com.sec.knox.seandroid", "com.sec.msc.nts.android.proxy", "com.sec.phone",
            "com.sec.setdefaultbrowser", "com.sec.spp.push", "com.sohu.inputmethod.sogou",
            "com.sohu.inputmethod.sogouoem", "com.tencent.qqpinyin", "com.tencent.qrom.power",
            "com.teslacoilsw.launcher", "com.tgrape.android.radar", "com.tmobile.themechooser", "com.wssnps",
            "com.xiaomi.mitunes", "com.xiaomi.xmsf", "com.yulong.android.contacts", "com.yulong.android.coolpadime",
            "com.yulong.android.dev.gcoption", "cleaner.brk.security5", "org.codeaurora.bluetooth",
            "org.simalliance.openmobileapi.service",
    };


}
