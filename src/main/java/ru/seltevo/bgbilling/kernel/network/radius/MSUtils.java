/*
 * Checks MS-CHAP v2 logins carried in RADIUS requests and, when the password matches, adds the
 * success attribute and encrypted MPPE send and receive keys to the reply. The packet-level
 * checkMSChapV2Password pulls out the challenge, peer challenge and NT response, then calls the
 * byte-level overload. That overload rebuilds the NT response through challengeHash,
 * NTPasswordHash and three DES_Encrypt calls, compares it with the peer's, and builds the
 * authenticator response text. A master key is then hashed from the password hash-of-hash, the NT
 * response and magic1. mppeKey turns it into send and receive keys, which addMppeKeys salts and
 * encrypts through cryptMppeKey. The only shared state is the static SecureRandom and the constant
 * byte tables.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.seltevo.common.Utils;

/**
 * The MS_ constants are attribute numbers under vendor 311.
 */
public class MSUtils
{
	 /**
	  * Attribute numbers run 1 through 31, then 33; no constant is defined for 32.
	  */
	 public static final int MS_chap_response = 1;
     public static final int MS_chap_error = 2;
     public static final int MS_chap_cpw_1 = 3;
     public static final int MS_chap_cpw_2 = 4;
     public static final int MS_chap_lm_enc_pw = 5;
     public static final int MS_chap_nt_enc_pw = 6;
     public static final int MS_mppe_encryption_policy = 7;
     public static final int MS_mppe_encryption_types = 8;
     public static final int MS_ras_vendor = 9;
     public static final int MS_chap_domain = 10;
     public static final int MS_chap_challenge = 11;
     public static final int MS_chap_mppe_keys = 12;
     public static final int MS_bap_usage = 13;
     public static final int MS_link_utilization_threshold = 14;
     public static final int MS_link_drop_time_limit = 15;
     public static final int MS_mppe_send_key = 16;
     public static final int MS_mppe_recv_key = 17;
     public static final int MS_old_arap_password = 18;
     public static final int MS_ras_version = 19;
     public static final int MS_new_arap_password = 20;
     public static final int MS_arap_password_change_reason = 21;
     public static final int MS_filter = 22;
     public static final int MS_acct_auth_type = 23;
     public static final int MS_acct_eap_type = 24;
     public static final int MS_chap2_response = 25;
     public static final int MS_chap2_success = 26;
     public static final int MS_chap2_cpw = 27;
     public static final int MS_primary_dns_server = 28;
     public static final int MS_secondary_dns_server = 29;
     public static final int MS_primary_nbns_server = 30;
     public static final int MS_secondary_nbns_server = 31;
     public static final int MS_arap_challenge = 33;
     
     public static final int MS_framed_encryption_type = 200;

     // source of the salt bytes for encrypted MPPE keys
     private static final SecureRandom RANDOM = new SecureRandom();
   
  //	Windows NT Password Hash
    private static byte[] NTPasswordHash (byte[] userPassword) throws NoSuchAlgorithmException
    {
    	// Returns the digest from the MessageDigest that Utils.newMD4 supplies. Callers pass the
    	// password as UTF-16LE bytes, and hashing this result a second time gives the hash-of-hash
    	// used for the authenticator response and the master key.
    	MessageDigest md = Utils.newMD4();
    	md.update(userPassword);
    	byte[] passwordHash = md.digest();
    	return passwordHash;
   		
    }	
    
    private static byte[] challengeHash(byte[] authenticatorChallenge, byte[] peerChallenge, byte[] userName) throws NoSuchAlgorithmException
    {
    	// Only the first 8 bytes of the SHA digest are kept, because DES_Encrypt accepts exactly
    	// one 8-byte block.
    	byte[] challengeHash = new byte[8];
    	
    	MessageDigest md =  MessageDigest.getInstance("SHA");
    	// The order is peer challenge, then authenticator challenge, then user name; any other
    	// order gives a different hash that will not match the peer's.
    	md.update(peerChallenge);
    	md.update(authenticatorChallenge);
    	md.update(userName);
    	System.arraycopy(md.digest(), 0, challengeHash, 0, challengeHash.length);
    	return challengeHash;
    }
    
    private static String generateAuthenticatorResponse(byte[] authenticatorChallenge, byte[] peerChallenge, byte[] userName, byte[] userPassword,  byte[] ntResponse, String message) throws Exception	
    {
    	byte[]  passwordHash = NTPasswordHash(userPassword);
    	byte[]  passwordHashHash = NTPasswordHash(passwordHash);
    	
    	// Magic1 and Magic2 are fixed byte constants mixed into the two SHA rounds below; their
    	// bytes must match what the peer uses.
    	byte[] Magic1 = new byte[] {
    		0x4D, 0x61, 0x67, 0x69,
    		0x63, 0x20, 0x73, 0x65,
    		0x72, 0x76, 0x65, 0x72,
    		0x20, 0x74, 0x6F, 0x20,
    		0x63, 0x6C, 0x69, 0x65,
    		0x6E, 0x74, 0x20, 0x73,
    		0x69, 0x67, 0x6E, 0x69,
    		0x6E, 0x67, 0x20, 0x63,
    		0x6F, 0x6E, 0x73, 0x74,
    		0x61, 0x6E, 0x74
    	};

    	byte[] Magic2 = new byte[] {
    		0x50, 0x61, 0x64, 0x20,
    		0x74, 0x6F, 0x20, 0x6D,
    		0x61, 0x6B, 0x65, 0x20,
    		0x69, 0x74, 0x20, 0x64,
    		0x6F, 0x20, 0x6D, 0x6F,
    		0x72, 0x65, 0x20, 0x74,
    		0x68, 0x61, 0x6E, 0x20,
    		0x6F, 0x6E, 0x65, 0x20,
    		0x69, 0x74, 0x65, 0x72,
    		0x61, 0x74, 0x69, 0x6F,
    		0x6E
    	};
    	
    	// First round: SHA over the hash-of-hash, the 24-byte NT response and Magic1. Its digest
    	// feeds the second round together with the 8-byte challenge hash and Magic2.
    	MessageDigest md = MessageDigest.getInstance("SHA");
    	md.update(passwordHashHash);
    	md.update(ntResponse);
    	md.update(Magic1);
    	byte[] digest = md.digest();
    	
    	byte[] challenge = challengeHash(authenticatorChallenge, peerChallenge, userName);
    	md.reset();
    	md.update(digest);
    	md.update(challenge);
    	md.update(Magic2);
    	      
    	digest = md.digest();
    	  StringBuilder result = new StringBuilder();
    	  result.append("S=");
    	  // The 20-byte second-round digest is written as the text from Utils.bytesToString with
    	  // all spaces removed, after the "S=" prefix.
    	  result.append(Utils.bytesToString(digest).replaceAll(" ", ""));
    	  
    	  // A null message yields only the "S=" part; otherwise " M=" and the message follow.
    	  if (message != null) {
    	    result.append(" M=");
    	    result.append(message);
    	  }
    	  
    	  return result.toString();
    }
   
    
   private static byte[] generateNTResponse (byte[] authenticatorChallenge, byte[] peerChallenge, byte[] userName, byte[] userPassword) 
   {
	  // 24 bytes hold three 8-byte DES outputs. If any step throws, the trace is printed and the
	  // array is returned as it stands, with no error reported.
	  byte[] response = new byte[24];
        
      try {
        byte[]  challengeHash = challengeHash(authenticatorChallenge, peerChallenge, userName);
        byte[]  passwordHash = NTPasswordHash(userPassword);
    	// The password hash is zero-padded to 21 bytes, which is three 7-byte DES keys: bytes 0-6,
    	// 7-13 and 14-20. All three keys encrypt the same challenge hash.
    	byte[] z_passwordHash = new byte[21];
    	for (int i = 0; i < z_passwordHash.length; ++i) {
    		z_passwordHash[i] = (i < passwordHash.length) ? passwordHash[i] : 0;
    	}
    	
    	// DES_Key is reused; each arraycopy overwrites all 7 bytes before the next encryption.
    	byte[] DES_Key = new byte[7];
    	System.arraycopy(z_passwordHash, 0, DES_Key, 0, 7);
    	byte[] auth_1 = DES_Encrypt(challengeHash, DES_Key);
    	
    	System.arraycopy(z_passwordHash, 7, DES_Key, 0, 7);
    	byte[] auth_2 = DES_Encrypt(challengeHash, DES_Key);
    	
    	System.arraycopy(z_passwordHash, 14, DES_Key, 0, 7);
    	byte[] auth_3 = DES_Encrypt(challengeHash, DES_Key);
    	
    	System.arraycopy(auth_1, 0, response, 0, auth_1.length);
    	System.arraycopy(auth_2, 0, response, auth_1.length, auth_2.length);
    	System.arraycopy(auth_3, 0, response, auth_1.length + auth_2.length, auth_3.length);
    	     	
      } catch(Exception ex)
      {
    	  ex.printStackTrace();
      }
	  return response;
     }
   
	/**
	 * Spreads the 56 bits of a 7-byte key over 8 bytes, 7 bits per byte in bits 1-7. Bit 0 of each
	 * byte is set when needed so the byte has an odd count of one bits.
	 */
	private static byte[] addParity(byte[] in) {

		byte[] res = new byte[8];

		// iRes starts at 1 and skips one extra position after every 7 input bits, so bit 0 of each
		// output byte is left for parity.
		int iRes = 1;
		int bits1count = 0;
		for (int iIn = 0; iIn < 7 * 8; iIn++, iRes++) { 
			// Input bits are read starting from the last byte: iIn 0-7 are bits 0-7 of in[6], then
			// in[5], and so on. Output fills res[7] first in the same way.
			boolean bit = (in[6 - (iIn / 8)] & (1 << (iIn % 8))) > 0;
			if (bit) {
				res[7-(iRes / 8)] |= ((1 << (iRes % 8)) & 0xFF);
				++bits1count;
			}

			// Trace: iIn 0..6 set res[7] bits 1..7. If they hold an even number of ones, bit 0 is
			// set. iRes then becomes 9, so iIn 7 lands in res[6] bit 1.
			if (((iIn + 1) % 7) == 0)	{
				if (bits1count % 2 == 0) {
					res[7-(iRes / 8)] |= 1;
				}

				iRes++;
				bits1count = 0;
			}
		}
		
		
		return res;
	}

	/**
	 * Accepts only an 8-byte block and a 7-byte key; any other lengths throw
	 * IllegalArgumentException. ECB without padding gives exactly 8 output bytes.
	 */
	private static byte[] DES_Encrypt(byte[] clear, byte[] key)	throws Exception {
		if ((clear.length == 8) && (key.length == 7)) {
	        // The JCE DES key must be 8 bytes, so the 56 key bits are expanded with parity bits
	        // first.
	        byte[] keyNew = addParity(key);
	        Cipher ecipher = Cipher.getInstance("DES/ECB/NoPadding");
	        ecipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyNew, "DES"));
	        return ecipher.doFinal(clear);
		}
		
		throw new IllegalArgumentException("DES_Encrypt() params ERROR!");
	}
    
    /**
     * magic1 is hashed into the master key; magic2 and magic3 are chosen by direction in mppeKey.
     * None of these bytes may change.
     */
    private static final byte[] magic1 = new byte[] {
    	0x54, 0x68, 0x69, 0x73,
    	0x20, 0x69, 0x73, 0x20,
    	0x74, 0x68, 0x65, 0x20,
    	0x4D, 0x50, 0x50, 0x45,
    	0x20, 0x4D, 0x61, 0x73,
    	0x74, 0x65, 0x72, 0x20,
    	0x4B, 0x65, 0x79
    };
    
    private static final byte[] magic2 = new byte[] {
    	0x4F, 0x6E, 0x20, 0x74,
    	0x68, 0x65, 0x20, 0x63,
    	0x6C, 0x69, 0x65, 0x6E,
    	0x74, 0x20, 0x73, 0x69,
    	0x64, 0x65, 0x2C, 0x20,
    	0x74, 0x68, 0x69, 0x73,
    	0x20, 0x69, 0x73, 0x20,
    	0x74, 0x68, 0x65, 0x20,
    	0x73, 0x65, 0x6E, 0x64,
    	0x20, 0x6B, 0x65, 0x79,
    	0x3B, 0x20, 0x6F, 0x6E,
    	0x20, 0x74, 0x68, 0x65,
    	0x20, 0x73, 0x65, 0x72,
    	0x76, 0x65, 0x72, 0x20,
    	0x73, 0x69, 0x64, 0x65,
    	0x2C, 0x20, 0x69, 0x74,
    	0x20, 0x69, 0x73, 0x20,
    	0x74, 0x68, 0x65, 0x20,
    	0x72, 0x65, 0x63, 0x65,
    	0x69, 0x76, 0x65, 0x20,
    	0x6B, 0x65, 0x79, 0x2E
    };
    
    private static final byte[] magic3 = new byte[] {
    	0x4F, 0x6E, 0x20, 0x74,
    	0x68, 0x65, 0x20, 0x63,
    	0x6C, 0x69, 0x65, 0x6E,
    	0x74, 0x20, 0x73, 0x69,
    	0x64, 0x65, 0x2C, 0x20,
    	0x74, 0x68, 0x69, 0x73,
    	0x20, 0x69, 0x73, 0x20,
    	0x74, 0x68, 0x65, 0x20,
    	0x72, 0x65, 0x63, 0x65,
    	0x69, 0x76, 0x65, 0x20,
    	0x6B, 0x65, 0x79, 0x3B,
    	0x20, 0x6F, 0x6E, 0x20,
    	0x74, 0x68, 0x65, 0x20,
    	0x73, 0x65, 0x72, 0x76,
    	0x65, 0x72, 0x20, 0x73,
    	0x69, 0x64, 0x65, 0x2C,
    	0x20, 0x69, 0x74, 0x20,
    	0x69, 0x73, 0x20, 0x74,
    	0x68, 0x65, 0x20, 0x73,
    	0x65, 0x6E, 0x64, 0x20,
    	0x6B, 0x65, 0x79, 0x2E
    };
    
    /**
     * Both pads are 40 bytes long; mppeKey hashes one on each side of the direction magic.
     */
    private static final byte[] SHSpad1 = new byte[40];
    private static final byte[] SHSpad2 = new byte[] {
    			(byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
    			(byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
    			(byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
                (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
                (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
                (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2,
                (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2, (byte)0xf2
                };
	
    public static void addMppeKeys(RadiusPacket request, RadiusPacket response, byte[] sendKey, byte[] receiveKey, byte[] secret, boolean addTypesAndPolicy) throws NoSuchAlgorithmException
    {

		// add mppe params
		response.setAttribute(new RadiusAttribute(311, MS_mppe_send_key, ByteBuffer.wrap(cryptMppeKey(sendKey, secret, request.authenticator))));
		// Each key is encrypted separately, with its own random salt, using the shared secret and
		// the request authenticator.
		response.setAttribute(new RadiusAttribute(311, MS_mppe_recv_key, ByteBuffer.wrap(cryptMppeKey(receiveKey, secret, request.authenticator))));

		if (addTypesAndPolicy) {
			// The encryption types value is the four-byte big-endian integer 4, with only the low
			// byte set.
			byte[] value = new byte[4];
			value[3] |= 0x04;
			response.setAttribute(new RadiusAttribute(311, MS_mppe_encryption_types, ByteBuffer.wrap(value)));
			response.setAttribute(new RadiusAttribute.RadiusAttributeInteger(311, MS_mppe_encryption_policy, 1));
		}
    }
    
    //	mppe start key of startKeyLen bytes
    public static byte[] mppeKey(byte[] masterKey, int startKeyLen, boolean isSend, boolean isServer) {

		// Direction table: send on the server side and receive on the client side both use magic3,
		// and the other two cases use magic2. The server's send key therefore equals the client's
		// receive key.
		byte[] magic;

		if (isSend) {
			magic = isServer ? magic3 : magic2;
		} else {
			magic = isServer ? magic2 : magic3;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(masterKey);
			md.update(SHSpad1);
			md.update(magic);
			md.update(SHSpad2);
			byte[] digest = md.digest();
			byte[] key = new byte[startKeyLen];
			// A startKeyLen greater than the SHA digest length makes arraycopy throw; the
			// exception is caught and null is returned, as it is for an unknown algorithm.
			System.arraycopy(digest, 0, key, 0, startKeyLen);

			return key;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
    
    public static byte[] mppeKey(byte[] masterKey, boolean isSend, byte[] requestAuth,  byte[] secret) 
    {
      byte[] result = null;

      try {
    	MessageDigest md = MessageDigest.getInstance("SHA");
    	
    	md.update(masterKey);
    	md.update(SHSpad1);
    	
        // Always takes the server's view: the send key uses magic3 and the receive key uses
        // magic2. The result is always 16 bytes, or null if hashing fails.
        if (isSend) {
        	md.update(magic3);
        } else {
        	md.update(magic2);
        }
        md.update(SHSpad2);
        
        result = new byte[16];
        System.arraycopy(md.digest(), 0, result, 0, result.length);
       } catch (Exception ex)
      {
          ex.printStackTrace();
      }
      return result;
      }
    
    // crypt mppe key
    public static final byte[] cryptMppeKey(byte[] key, byte[] secret, byte[] requestAuth) 
    {
    	byte[] salt = new byte[2];
      // The salt's top bit is always set. Bits 3-6 come from one random int and bits 0-2 from
      // another, and the second salt byte is fully random.
      salt[0] = (byte) (0x80 | (((RANDOM.nextInt() & 0x0F) << 3) | (RANDOM.nextInt() & 7))) ;
      salt[1] = (byte) RANDOM.nextInt();
      
      int authPassLen = 16;
      int encLen = key.length + 1;
      // The plaintext is a length byte plus the key, padded with zeros up to a multiple of 16. A
      // 16-byte key gives 17 + 15 = 32. A 15-byte key gives exactly 16, and this formula still
      // adds a whole block, giving 32.
      int len = encLen + (authPassLen - (encLen % authPassLen));
      
      byte[] buf = new byte[len];
      
      buf[0] = (byte) key.length;
      System.arraycopy(key, 0, buf, 1, key.length);
      
      byte[] b = null;
      byte[] c = null;
      
      for (int i = 0; i < len; i = i + 16) {
        // The first block's mask is the digest of secret + request authenticator + salt. Each
        // later mask is the digest of secret + the previous ciphertext block, so the blocks must
        // be processed in order.
        if (i == 0) {
        	byte[] hashBase = new byte[secret.length + requestAuth.length + salt.length];
        	System.arraycopy(secret, 0, hashBase, 0, secret.length);
        	System.arraycopy(requestAuth, 0, hashBase, secret.length, requestAuth.length);
        	System.arraycopy(salt, 0, hashBase, secret.length + requestAuth.length, salt.length);
        	b = Utils.getDigestBytes(hashBase);
        }
        else {
        	byte[] secretAndC = new byte[secret.length + c.length];
        	System.arraycopy(secret, 0, secretAndC, 0, secret.length);
        	System.arraycopy(c, 0, secretAndC, secret.length, c.length);
        	b = Utils.getDigestBytes(secretAndC);
        }

        // c holds this block's ciphertext; it is written back over buf and kept for the next mask.
        // The Utils.getDigestBytes result must be at least 16 bytes.
        c = new byte[16];
        for (int j = 0; j < 16; j++)
        	c[j] = (byte) (buf[i + j] ^ b[j]);
        System.arraycopy(c, 0, buf, i, c.length);
      }

      // The output is the 2 salt bytes followed by the ciphertext, so a 16-byte key yields 34
      // bytes.
      byte[] result = new byte[salt.length + buf.length];
      System.arraycopy(salt, 0, result, 0, salt.length);
      System.arraycopy(buf, 0, result, salt.length, buf.length);
      return result;

    }
    
    
    
    /**
     * Check MS Chap v2 password.
     * @param challenge authenticator challenge
     * @param peerChallenge peer challenge
     * @param ntResponse NT response sent by the peer
     * @param userName user name
     * @param userPassword user password
     * @param welcome optional message appended to the authenticator response
     * @return authenticator response message, or null if the password does not match
     * @throws UnsupportedEncodingException
     * @throws Exception
     */
    public static byte[] checkMSChapV2Password(byte[] challenge, byte[] peerChallenge, byte[] ntResponse, String userName, String userPassword, String welcome) throws UnsupportedEncodingException, Exception
    {
    	  // A null challenge or user name throws; a null password throws NullPointerException when
    	  // it is encoded.
    	  if (challenge == null || userName == null)
          {
              throw new IllegalArgumentException("Not valid MS Chap v2 request!");
          } 
          else
          {
        	  // The user name is hashed as ISO-8859-1 bytes, and the password as UTF-16LE, the
        	  // form the NT hash is taken over.
        	  byte[] userNameBytes = userName.getBytes("ISO-8859-1");
        	  byte[] userPasswBytes = userPassword.getBytes("UTF-16LE");

        	  byte[] myNtResponse = generateNTResponse(challenge, peerChallenge, userNameBytes, userPasswBytes);
        	  
        	  // A differing byte returns null, which callers treat as a wrong password.
        	  for (int i = 0; i < myNtResponse.length && i < ntResponse.length; ++i) {
            	if (myNtResponse[i] != ntResponse[i]) {
            		return null;
            	}
              }
        	  
        	  // The authenticator response text, including any welcome message, is returned as
        	  // cp1251 bytes.
        	  return generateAuthenticatorResponse(challenge, peerChallenge, userNameBytes, userPasswBytes, ntResponse, welcome).getBytes("cp1251");
          }
    }
    
    public static boolean checkMSChapV2Password(RadiusPacket request, RadiusPacket response, String openPassword, byte[] secret, boolean addTypesAndPolicy)
    {
    	
    	// The challenge and the response are vendor 311 attributes. The user name is attribute 1
    	// looked up with vendor -1 and cast to a string attribute.
    	RadiusAttribute chapChallenge = request.getAttribute(311, MS_chap_challenge);
        RadiusAttribute chapResponse = request.getAttribute(311, MS_chap2_response);
        RadiusAttribute.RadiusAttributeString userNameAttribute = (RadiusAttribute.RadiusAttributeString) request
                .getAttribute(-1, 1);

        try {
        // A missing challenge is not tested here; it ends in the catch block below, which returns
        // false.
        if (chapResponse == null || userNameAttribute == null) {
        		return false;
            }
        	String userName = userNameAttribute.getValue();
        
        	int pos = userName.indexOf('\\');
            if (pos >= 0) {
            	userName = userName.substring(pos + 1);
            }
         	
        	byte[] responseBytes = chapResponse.getDataAsByteArray();
        	byte[] peerChallenge = new byte[16];
        	byte[] ntResponse = new byte[24];

        	// Response layout: byte 0 is the ident, byte 1 is skipped, bytes 2-17 are the peer
        	// challenge, 8 bytes are skipped, and bytes 26-49 (2 + 16 + 8 = 26) are the NT
        	// response. A value shorter than 50 bytes throws and yields false.
        	System.arraycopy(responseBytes, 2, peerChallenge, 0, peerChallenge.length );
        	System.arraycopy(responseBytes, 2 + peerChallenge.length + 8, ntResponse, 0, ntResponse.length);
        	
        	// Check credentials
        	byte[] challange = chapChallenge.getDataAsByteArray();
        	byte[] authMessage =  MSUtils.checkMSChapV2Password(challange, peerChallenge, ntResponse, userName, openPassword, null);
        	
        	if (authMessage == null) {
        		return false;
        	}
        	   
        	// The attribute value is the MS-CHAP2-Response's ident byte followed by the authenticator response.
        	byte[] success = new byte[1 + authMessage.length] ;
        	success[0] = responseBytes[0];
        	System.arraycopy(authMessage, 0, success, 1, authMessage.length);
        	
        	response.setAttribute(new RadiusAttribute(311, MS_chap2_success, ByteBuffer.wrap(success)));
        	
        	// The password is encoded the same way as in the check, so the master key matches the
        	// one the peer derives.
        	byte[] userPasswBytes = openPassword.getBytes("UTF-16LE");
        	byte[] passwordHash = MSUtils.NTPasswordHash(userPasswBytes);
        	byte[] passwordHashHash = MSUtils.NTPasswordHash(passwordHash);
        	     	     
        	// Master key: the first 16 bytes of SHA over the hash-of-hash, the NT response and
        	// magic1.
        	MessageDigest  md = MessageDigest.getInstance("SHA");
        	md.update(passwordHashHash);
        	md.update(ntResponse);
        	md.update(magic1);
        	    	    	
        	   	    
        	byte[] masterKey = new byte[16];
        	System.arraycopy(md.digest(), 0, masterKey, 0, 16);
        	
        	// Both keys come from the server's view of the master key.
        	byte[] sendKey = MSUtils.mppeKey(masterKey, true, request.authenticator, secret);
        	byte[] receiveKey = MSUtils.mppeKey(masterKey, false, request.authenticator, secret);
        	
       		MSUtils.addMppeKeys(request, response, sendKey, receiveKey, secret, addTypesAndPolicy);
       		
       		return true;
        } catch (Exception  e)
        {
        	// Any failure, including a malformed attribute, prints a trace and returns false, the
        	// same result as a wrong password.
        	e.printStackTrace();
        	return false;
        }
      }
}
