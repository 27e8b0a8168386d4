/*
 * Reads a license file once, decrypts each "lic"-prefixed value with an embedded RSA private key,
 * and checks a SHA1withDSA signature over the decrypted texts against the "lic.sign" entry. From
 * the decrypted texts it keeps the kernel license number, version and firm name, and the licenses
 * for each module. The constructor then starts a daemon Checker thread that queries the database
 * for modules and contract counts and compares them with the licensed limits and the plugin list.
 * It stores the first problem message it finds. normalize0, normalize1 and getFirmTitle read this
 * shared state, and each normalize0 call also decides when the thread runs its next check.
 */
package seltevo.billing.server.util;

import seltevo.billing.server.util.gnursa.GnuRSAPrivateKey;
import seltevo.billing.server.util.gnursa.RSA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс предназначен для проверки лицензий биллинга и модулей.
 */
public class FileUtils {
    /**
     * Built eagerly, so the license file is read and the checker thread started when the class is
     * first loaded.
     */
    private static FileUtils fileUtils = new FileUtils(Setup.getSetup());

    public static FileUtils getFileUtils() {
        return fileUtils;
    }

    /**
     * Source of pooled database connections for the Checker thread.
     */
    private ru.seltevo.bgbilling.server.util.DefaultServerSetup _setup;

    /**
     * Overall validity flag: taken from the signature result, set false by any exception while
     * loading, and finally also requires a kernel number and version "5.0".
     */
    private boolean _keysOK = true;
    /**
     * These three come from the kernel entry; if that entry is absent they stay null, which makes
     * _keysOK false.
     */
    private String _firmName;
    private String _licenseNumber;
    private String _licenseVersion;

    /**
     * Lets normalize0 report a stored check failure on only about one call in five.
     */
    private Random random = new Random();

    /**
     * Module license numbers already seen; a repeated number is skipped, so a duplicated entry
     * does not add a second FL.
     */
    private final Set<String> _modulesLicenseNumbers = new HashSet<String>();
    /**
     * Module name to its collected licenses; filled in the constructor and then read both by the
     * public checks and by the Checker thread.
     */
    private final Map<String, ModuleFL> _modulesLicenses = new HashMap<String, ModuleFL>();

    /**
     * Assigned last, so the thread it starts sees fully loaded license maps, since Thread.start
     * happens-before the thread's actions.
     */
    private final Checker checker;

    /**
     * Loading failures are not thrown; they leave _keysOK false, so the object is still usable and
     * reports invalid keys.
     */
    public FileUtils(ru.seltevo.bgbilling.server.util.DefaultServerSetup setup) {
        _setup = setup;

        BufferedReader licReader = null;

        // Hex text of the PKCS#8-encoded RSA private key that decrypts each license value.
        String rsaPrvKeyNew = "<RSA_PRIVATE_KEY_PKCS8_HEX>";

        // Hex text of an X.509-encoded DSA public key; it verifies the signature over all
        // decrypted values.
        String dsaPublicKey = "30 82 01 B7 30 82 01 2C 06 07 2A 86 48 CE 38 04 01 30 82 01 " +
                "1F 02 81 81 00 FD 7F 53 81 1D 75 12 29 52 DF 4A 9C 2E EC E4 E7 F6 11 B7 52 " +
                "3C EF 44 00 C3 1E 3F 80 B6 51 26 69 45 5D 40 22 51 FB 59 3D 8D 58 FA BF C5 " +
                "F5 BA 30 F6 CB 9B 55 6C D7 81 3B 80 1D 34 6F F2 66 60 B7 6B 99 50 A5 A4 9F " +
                "9F E8 04 7B 10 22 C2 4F BB A9 D7 FE B7 C6 1B F8 3B 57 E7 C6 A8 A6 15 0F 04 " +
                "FB 83 F6 D3 C5 1E C3 02 35 54 13 5A 16 91 32 F6 75 F3 AE 2B 61 D7 2A EF F2 " +
                "22 03 19 9D D1 48 01 C7 02 15 00 97 60 50 8F 15 23 0B CC B2 92 B9 82 A2 EB " +
                "84 0B F0 58 1C F5 02 81 81 00 F7 E1 A0 85 D6 9B 3D DE CB BC AB 5C 36 B8 57 " +
                "B9 79 94 AF BB FA 3A EA 82 F9 57 4C 0B 3D 07 82 67 51 59 57 8E BA D4 59 4F E6 " +
                "71 07 10 81 80 B4 49 16 71 23 E8 4C 28 16 13 B7 CF 09 32 8C C8 A6 E1 3C 16 7A " +
                "8B 54 7C 8D 28 E0 A3 AE 1E 2B B3 A6 75 91 6E A3 7F 0B FA 21 35 62 F1 FB 62 7A " +
                "01 24 3B CC A4 F1 BE A8 51 90 89 A8 83 DF E1 5A E5 9F 06 92 8B 66 5E 80 7B 55 " +
                "25 64 01 4C 3B FE CF 49 2A 03 81 84 00 02 81 80 72 BC B3 07 BF E2 9B EA D7 C1 " +
                "8F 4C E7 16 30 D9 10 D6 FC 96 EE 18 73 00 76 61 22 0A F5 23 67 C4 81 CD 21 37 " +
                "C6 34 33 F3 04 5F A3 A5 38 2D 3F 40 FE 7B 34 ED 94 40 EB 39 5A 43 F1 39 C2 58 " +
                "39 0F 2A 43 2F 07 13 9B 2F 41 4B 9E F5 19 78 4A 18 61 0C 47 4B D5 9F 02 50 14 " +
                "25 EE 29 B1 77 83 B7 3F DD 42 41 C8 6E 85 02 22 78 B8 9A 5B 15 FA 85 F3 36 08 " +
                "FB 4C E2 48 F4 C6 C0 DA E2 DD C6 B9 45 0F";

        // Any exception from here, such as a missing file, a bad key, malformed hex or too few
        // tokens, jumps to the catch and marks the keys invalid.
        try {
            // Which file is opened depends on whether a classpath resource exists; every path is
            // built with swapWords.
            if (FileUtils.class.getResource(ru.seltevo.common.Utils.swapWords("d/ta/ail.crpporeitse")) != null)
                licReader = new BufferedReader(new FileReader( new File(ru.seltevo.common.Utils.swapWords("adatl/cip.oreptreis"))));
            else
                licReader = new BufferedReader(new FileReader( new File(ru.seltevo.common.Utils.swapWords("adatd/ta.arpporeitse"))));

            // The private key is rebuilt from its hex encoding through the standard RSA
            // KeyFactory.
            PKCS8EncodedKeySpec ksKeySpecPKCS8 = new PKCS8EncodedKeySpec(ru.seltevo.common.Utils.hexStringToBytes(rsaPrvKeyNew));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPrivateKey privateKey = (RSAPrivateKey)kf.generatePrivate(ksKeySpecPKCS8);

            KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(ru.seltevo.common.Utils.hexStringToBytes(dsaPublicKey));
            PublicKey pub = keyFactory.generatePublic(publicKeySpec);

            // The verifier is set up before the loop so that each decrypted value can be fed to it
            // in file order.
            Signature sig = Signature.getInstance("SHA1withDSA");
            sig.initVerify(pub);

            // Stays false if the file has no lic.sign line, so a file without a signature fails.
            boolean signOk = false;

            String line = null;
            // Lines have the form key=value.
            while( (line = licReader.readLine()) != null) {
                line.trim();
                // pos <= 0 skips both lines without '=' and lines whose key is empty.
                int pos = line.indexOf('=');
                if(pos <= 0)
                    continue;
                String key = line.substring(0, pos);
                String value = line.substring(pos + 1);

                // Only keys beginning with "lic" count; "lic.key" is excluded from both decryption
                // and the signed data.
                if( !key.startsWith("lic") || key.equals("lic.key") )
                    continue;

                // The signature line ends reading: later entries are neither decrypted nor
                // recorded, and the verify result over everything fed so far becomes the outcome.
                if(key.equals("lic.sign")) {
                    signOk = sig.verify(ru.seltevo.common.Utils.hexStringToBytes(value));
                    break;
                }

                // Each value is hex for a big-endian integer; it is RSA-decrypted and the
                // resulting integer's bytes are read as Cp1251 text.
                BigInteger decryptedLic = RSA.decrypt(privateKey, new BigInteger(ru.seltevo.common.Utils.hexStringToBytes(value)));
                value = new String(decryptedLic.toByteArray(), "Cp1251");

                // The decrypted text is what is signed. Cp1251 uses one byte per character, so
                // value.length() equals the byte count.
                sig.update(value.getBytes("Cp1251"), 0, value.length());

                // Kernel entry, split on '_': two skipped tokens, then number, version and firm
                // name; e.g. "a_b_123_5.0_Firm" yields "123", "5.0", "Firm".
                if(key.equals(ru.seltevo.common.Utils.swapWords("il.ceknrle"))) {
                    StringTokenizer st = new StringTokenizer(value, "_");
                    st.nextToken();
                    st.nextToken();
                    _licenseNumber = st.nextToken();
                    _licenseVersion = st.nextToken();
                    _firmName = st.nextToken();
                }
                else if(value.startsWith(ru.seltevo.common.Utils.swapWords("gbibllnig"))) {
                    StringTokenizer st = new StringTokenizer(value, "_");
                    st.nextToken();
                    // The second token is the entry type; only "module" is processed.
                    String type = st.nextToken();
                    if(type.equals("module")) {
                        String licenceNum = st.nextToken();
                        if(!_modulesLicenseNumbers.contains(licenceNum)) {
                            _modulesLicenseNumbers.add(licenceNum);
                            // The entry names the kernel license it belongs to, and entries for
                            // other kernel numbers are ignored. This comparison needs the kernel
                            // entry to come earlier in the file; otherwise _licenseNumber is null,
                            // loading ends in the catch, and the keys are invalid.
                            String kernelLicenseNumber = st.nextToken();
                            if(_licenseNumber.equals(kernelLicenseNumber)) {
                                // Remaining tokens are the module name, the contract limit and the
                                // expiry date in dd.MM.yyyy form.
                                String moduleName = st.nextToken();
                                String contractCount = st.nextToken();
                                Calendar toDate = seltevo.billing.common.TimeUtils.parseCalendar(st.nextToken(), "dd.MM.yyyy");
                                // Several entries may name the same module; each one adds an FL to
                                // the same ModuleFL.
                                ModuleFL moduleLic = _modulesLicenses.get(moduleName);
                                if (moduleLic == null){
                                    moduleLic = new ModuleFL();
                                    _modulesLicenses.put(moduleName, moduleLic);
                                }
                                // parseInt is given 0 as its fallback; a limit of 0 is not
                                // enforced by checkModuleLicense.
                                moduleLic.addLicense(new FL(toDate, ru.seltevo.common.Utils.parseInt(contractCount, 0)));
                            }
                        }
                    }
                }
            }
            _keysOK = signOk;
        }
        catch (Exception ex) {
            _keysOK = false;
        }

        // Final verdict: the signature must verify, the number and version must be present, and
        // the version must be exactly "5.0".
        _keysOK = _licenseNumber != null && _licenseVersion != null && _licenseVersion.equals("5.0") && _keysOK;
        checker = new Checker();
    }

    /**
     * Standalone diagnostic: converts one key with GnuRSAPrivateKey, rebuilds the PKCS#8 key,
     * decrypts a fixed hex value and prints each result; nothing else in this class calls it.
     */
    public static void main(String[] args) throws Exception {
        String rsaPrvKey = "<RSA_PRIVATE_KEY_GNU_HEX>";


        // Hex of an encrypted value, decrypted below the same way the constructor decrypts license
        // values.
        String mod =      "38 DA 74 B2 95 90 2C 2F 45 25 05 FA 98 65 60 C8 7A 42 76 37 0A B8 C1 28 49 D4 " +
                "8E BC 02 8E 7B DB 6A DE 18 78 10 45 A0 CD D1 72 40 4D B2 F5 F6 10 8E 87 E9 44 CA " +
                "A9 F3 A7 DE A0 6D 54 B7 62 91 B6 EC B2 74 07 9B 07 6C A0 76 29 B2 9E DA 78 6E 05 " +
                "07 15 FA 9F 85 50 06 7A 46 C9 8D 6E 32 9E 1D 02 89 E8 E4 50 37 69 39 0D B6 72 25 " +
                "BF 1F D1 1D 19 DA 6D 20 65 92 1C C0 5A AA BB FE E1 99 3F 15 BB";


        RSAPrivateKey gnuPrivateKey = GnuRSAPrivateKey.convertGnuRsaKeyCrutch(ru.seltevo.common.Utils.hexStringToBytes(rsaPrvKey));

        System.out.println("privateKey3="+gnuPrivateKey);
        System.out.println("privateKey3.getEncoded()="+ ru.seltevo.common.Utils.bytesToString(gnuPrivateKey.getEncoded()));

        String rsaPrvKeyNew = "<RSA_PRIVATE_KEY_PKCS8_HEX>";

        PKCS8EncodedKeySpec ksKeySpecPKCS8 = new PKCS8EncodedKeySpec(ru.seltevo.common.Utils.hexStringToBytes(rsaPrvKeyNew));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateKey privateKey = (RSAPrivateKey)kf.generatePrivate(ksKeySpecPKCS8);

        System.out.println("privateKey4="+privateKey);

        // Same decrypt-then-Cp1251 steps as the constructor uses for each license value.
        BigInteger decryptedMod = RSA.decrypt(privateKey, new BigInteger(ru.seltevo.common.Utils.hexStringToBytes(mod)));

        System.out.println("decryptedLic4="+decryptedMod);
        System.out.println("decryptedLic4="+ new String(decryptedMod.toByteArray(), "Cp1251"));

    }

    /**
     * Both parts print as "null" if no kernel entry was loaded.
     */
    public String getFirmTitle() {
        return _firmName + " (идент. номер: " + _licenseNumber + ")";
    }

    /**
     * Returns null when nothing is to be reported. Each call first updates the Checker's rate
     * counters, which may schedule a database check. A stored check failure is returned only when
     * nextInt(5) gives 3, about one call in five; the other calls return null.
     */
    public String normalize0() {
        String result = null;
        checker.isNeedCheck();

        if(!_keysOK){
            result = ru.seltevo.common.Utils.swapWords("шобиакз гауркз илкчюйе");
        }else{
            if(checker.checkResult != null && random.nextInt(5) == 3)
                result = checker.checkResult;
        }
        return result;
    }

    /**
     * Checks one module against the loaded licenses only, without the database. Invalid keys, no
     * entry for the name, or no currently valid license each give a message; null means the module
     * may run.
     */
    public String normalize1(String moduleName) {
        String result = null;
        ModuleFL lic = _modulesLicenses.get(moduleName);

        if(!_keysOK) {
            result = ru.seltevo.common.Utils.swapWords("rEor rilecsn eolda");
        }
        else {
            if(lic == null)
                result =  ru.seltevo.common.Utils.swapWords("oY uahnvt'l cineesf rom dolu e") + moduleName;
            else if(!lic.hasValidLicense())
                result = ru.seltevo.common.Utils.swapWords("iLecsn exeiper dof romudel ") + moduleName;
        }

        return result;
    }

    /**
     * Same rules as normalize1, applied by the Checker to each plugin name from the plugin
     * manager.
     */
    private String checkPluginLicense(String pluginName){
        String result = null;
        ModuleFL lic = _modulesLicenses.get(pluginName);

        if(!_keysOK) {
            result = ru.seltevo.common.Utils.swapWords("шОбиакз гауркз илкчюйе");
        }
        else {
            if(lic == null) {
                result =  ru.seltevo.common.Utils.swapWords("еНн йаеданл цинеиз ялд ялпгани а") + pluginName;
            }
            else if(!lic.hasValidLicense()) {
                result = ru.seltevo.common.Utils.swapWords("сИетлк аилецзняид ялп алиган ") + pluginName;
            }
        }

        return result;
    }

    /**
     * Daemon thread that runs one database pass whenever needCheck is set and publishes the first
     * failure message, or null, in checkResult. needCheck starts true, so a pass runs soon after
     * startup.
     */
    private class Checker extends Thread{
        /**
         * volatile, so request threads calling normalize0 see the latest value this thread wrote.
         */
        private volatile String checkResult;
        private final AtomicBoolean needCheck = new AtomicBoolean(true);
        private final AtomicInteger verifyCounter = new AtomicInteger();
        private final AtomicLong lastVerifyTime = new AtomicLong();
        private final Map<String, Integer> _modulesContractCount = new HashMap<String, Integer>();

        /**
         * Daemon, so this endless loop does not keep the JVM alive; it starts as soon as it is
         * built.
         */
        private Checker(){
            setDaemon(true);
            start();
        }
        /**
         * lastVerifyTime starts at 0, so the first call sees a huge elapsed time and triggers at
         * once. Later, 500 calls over 70 s gives a rate of 7, which is below 10 after 60 s, so a
         * pass is scheduled. With 800 calls (rate 11) it waits until the 300 s rule matches.
         */
        private void isNeedCheck() {
            verifyCounter.incrementAndGet();
            long currentTime = System.currentTimeMillis();
            // Whole seconds elapsed; zero skips the check, which avoids dividing by zero.
            long checkTime = (currentTime - lastVerifyTime.get())/1000;
            if(checkTime > 0){
                // Integer division: calls per second, rounded down.
                long queryRate = verifyCounter.get()/checkTime;
                if((queryRate < 10 && checkTime > 60) || (queryRate < 50 && checkTime > 300) || (queryRate < 100 && checkTime > 900)){
                    verifyCounter.set(0);
                    lastVerifyTime.set(currentTime);
                    needCheck.set(true);
                }
            }
        }

        /**
         * Polls needCheck every 10 seconds for as long as the JVM runs.
         */
        public void run() {
            while(true)
                try {
                    if (needCheck.get()) {
                        String result = null;
                        Connection con = _setup.getDBSlaveConnectionFromPool();
                        try {
                            // Counts are loaded first because checkModuleLicense reads them.
                            countContractsForModule(con);
                            // The query text is built with swapWords; rows are read by their
                            // "name" column.
                            PreparedStatement ps = con.prepareStatement(ru.seltevo.common.Utils.swapWords("ESELTC* F OR Momudel"));
                            ResultSet rs = ps.executeQuery();

                            while(rs.next()) {
                                String moduleName = rs.getString("name");
                                // Stops at the first failing module. Plugins are checked only if
                                // every module passed.
                                result = checkModuleLicense(con, moduleName);
                                if (result != null)
                                    break;

                            }
                            ps.close();

                            if (result == null) {
                                for (String pluginName : BGPluginManagerServer.getManager().getPluginsMap().keySet()) {
                                    result = checkPluginLicense(pluginName);
                                    if (result != null)
                                        break;
                                }
                            }

                        } catch (Exception ex) {
                            // On error the result holds whatever was found before the failure,
                            // possibly null, and the pass still counts as done.
                            ex.printStackTrace();
                        }finally {
                            // The connection goes back to the pool whether the pass succeeded or
                            // not.
                            ServerUtils.closeConnection(con);
                        }
                        // Cleared before publishing, so the next pass waits until isNeedCheck sets
                        // the flag again.
                        needCheck.set(false);
                        checkResult = result;
                    }
                    sleep(1000 * 10);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors outside the pass, such as failing to get a connection, also clear the
                    // flag, so the loop goes on without retrying at once.
                    needCheck.set(false);
                }
        }

        /**
         * Missing or expired licenses give the same message. A nonzero limit that is exceeded
         * gives another. E.g. limit 100 with 101 counted contracts reports; limit 0 is never
         * checked. A module with no counted contracts counts as 0.
         */
        private String checkModuleLicense(Connection con, String moduleName) throws SQLException {
            String result = null;
            ModuleFL lic = _modulesLicenses.get(moduleName);
            if (lic == null)
                result =  ru.seltevo.common.Utils.swapWords("ыВн  емиееета тквион йилецзниид ялм долуя") + " "+ moduleName;
            else {
                Integer contractCount = _modulesContractCount.get(moduleName);

                if (contractCount == null)
                    contractCount = 0;

                int competentCount = lic.getCompetentContractCount();

                if (!lic.hasValidLicense())
                    result =  ru.seltevo.common.Utils.swapWords("ыВн  емиееета тквион йилецзниид ялм долуя") + " " + moduleName;
                else if (competentCount != 0 && contractCount > competentCount)
                    result =  ru.seltevo.common.Utils.swapWords("окилечтсовд говоровол цинеиз ирпвешыне олд яомудял ") + " "+ moduleName;
            }
            return result;
        }

        /**
         * Rebuilds the map from one grouped query: column 1 is the module name, column 2 its
         * contract count. Clearing first means a module missing from the result reads as 0. Only
         * this thread touches the map.
         */
        private void countContractsForModule(Connection con) throws SQLException {
            _modulesContractCount.clear();

            StringBuffer query = new StringBuffer(100);
            query.append( ru.seltevo.common.Utils.swapWords("ESELTCm dolu.eanem ,OCNU(Tic)dF OR Moctnartcm_dolue")+" ");
            query.append( ru.seltevo.common.Utils.swapWords("NIEN ROJNIm dolu eNOm dolu.edic=nortca_tomudelm.di")+" " );
            query.append( ru.seltevo.common.Utils.swapWords("NIEN ROJNIc nortca tNOc nortca.tdic=nortca_tomudelc.di "+
                    " NA Dc(nortca.tadet<1C=RUADET)( )"+
                    "NA Dc(nortca.tadet 2sin lu lroc nortca.tadet 2=>n wo)()")+" " );
            query.append(  ru.seltevo.common.Utils.swapWords("RGUO PYBm dolu.eanem"));

            PreparedStatement ps = con.prepareStatement(query.toString());
            ResultSet rs = ps.executeQuery();

            while (rs.next())
                _modulesContractCount.put(rs.getString(1), rs.getInt(2));

            ps.close();
        }
    }
}
