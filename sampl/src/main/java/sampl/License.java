package sampl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The class to process FortMP license
 */

public final class License
{
    private Key key;
    private boolean isTemp;
    private String message;
    private String hostname;
    private int lbits;
    private int mbits;
    private String directory;
    
    /* Simple random number generator */
    private static class Random
    {
        private int next;
        
        /* The function that sets a seed */
        void srand(int seed)
        {
            next = seed;
        }

        /* The function that generates the next random number */
        int rand()
        {
            // The int product wraps on overflow, keeping the low 32 bits as unsigned arithmetic
            // would; >>> drops the sign and % 32768 keeps results in 0..32767.
            next = next * 214013 + 2531011;
            return (next >>> 16) % 32768;
        }
    }

    /** Class representing FortMP key */    
    private class Key
    {
        int version;
        int year;
        int month;
        int day;
        static final int NUM_BITS = 31;
        int[] keysequence = new int[NUM_BITS];

        Key()
        {
        }
        
        /**
         * With currentDate false the date fields stay 0, so the key holds only the offsets. Each
         * date is stored as value*3 plus an offset: year 2024 with offset 517 becomes 6589.
         */
        Key(Random random, boolean currentDate)
        {
            if (currentDate)
            {
                Calendar calendar = new GregorianCalendar();
                year = calendar.get(Calendar.YEAR);
                // Calendar months start at 0; stored months are 1-based, and getExpiryDate
                // subtracts the 1 again.
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }
            
            version = 0;
            final String VERSION = "FortMP_ver3.2";
            for (int i = 0; i < VERSION.length(); ++i)
                version += VERSION.charAt(i) * 3;
            // Seeding with the version checksum gives every Key the same sequence and offsets;
            // read() relies on reproducing it.
            random.srand(version);
            for (int i = 0; i < NUM_BITS; ++i)
                keysequence[i] = random.rand() % MOD;
            year = year * 3 + random.rand() % MOD;
            month = month * 3 + random.rand() % MOD;
            day = day * 3 + random.rand() % MOD;
            // An encoded day is never a multiple of 3; read() takes a stored day divisible by 3 to
            // mean the offsets were not yet added.
            if (day % 3 == 0)
                ++day;
        }
    };
    
    /* This extends an unsigned int to a long (Java does not provide unsigned
     * types)
     */
    private static long uint(long n)
    {
        // Keeps the low 32 bits, so long arithmetic behaves like unsigned 32-bit ints.
        return n & 0xFFFFFFFFL;
    }    
    
    /* This decrypts v[index, index + 1] into w[index, index + 1] (XTEA) */
    private static void decrypt(int index, int[] v, int[] w, int[] k)
    {
        long y = uint(v[index]), z = uint(v[index + 1]);
        // XTEA decryption: sum starts at delta times 32 rounds, mod 2^32. Java's + binds tighter
        // than ^, giving the standard round.
        long sum = 0xc6ef3720L, delta = 0x9e3779b9L;
        int n = 32;
        while (n-- > 0)
        {
            // Shifts and sums may carry past bit 31, but +, -, ^ and << only need the low 32 bits,
            // so masking after each step is enough; masked values make >> shift in zeros.
            z = uint(z - (((y << 4) ^ (y >> 5)) + y ^
                (sum + k[(int)((sum >> 11) & 3)])));
            sum = uint(sum - delta);
            y = uint(y - (((z << 4) ^ (z >> 5)) + z ^
                (sum + k[(int)(sum & 3)])));
        }
        w[index] = (int)y;
        w[index + 1] = (int)z;        
    };

    /** Class to read FortMP license files */
    private class Reader
    {
        /** File input stream */
        private InputStream in;
        
        /** Temporary buffer to read bytes into */
        private byte[] buffer = new byte[4];
        
        /** Instance of random number generator */
        private Random random = new Random();

        /* Reads an integer from the input stream */
        private int readInt() throws IOException, LicenseException
        {
            // A short read, including -1 at end of stream, counts as an invalid license. Bytes are
            // little-endian.
            int numRead = in.read(buffer);
            if (numRead < 4)
                throw new LicenseException(getDirectory(), "Invalid license");
            return buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 |
                   (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
        }
        
        private String readEncryptedString() throws IOException,
            LicenseException
        {
            // length is in bytes; decrypt works on pairs of ints, so length must be a multiple of
            // 8 or it reads past encrypted.
            int length = readInt();
            int encrypted[] = new int[length / 4];
            for (int i = 0; i < length / 4; ++i)
                encrypted[i] = readInt();
            
            // key for license string decryption
            final int KEY = 0;
            int key[] = {KEY, KEY, KEY, KEY};
            int nonEncrypted[] = new int[length];
            for (int i = 0; i < length / 4; i += 2)
                decrypt(i, encrypted, nonEncrypted, key);
            
            String str = new String();
            for (int i = 0; i < length; ++i)
                str += (char)(nonEncrypted[i / 4] >>> (i % 4 * 8) & 0xFF);
            return str.trim();
        }
        
        /* reads next non-en-/de-crypted string */
        private String readNonEncryptedString()
          throws LicenseException, IOException 
        {
            int length = readInt();
            // A zero length yields null, so getHostName may return null.
            if (length == 0)
                return null;
            byte[] b = new byte[length];
            int n = in.read(b);
            if (n != length)
            	throw new LicenseException(getDirectory(), "Invalid license");
            String decoded = new String(b, "UTF-8");
            return decoded;
        }
        
        /* Tries to open license file in specified directory */
        private void open(String dir) throws FileNotFoundException
        {
            File file = new File(dir, "LICENCE.KEY");
            in = new BufferedInputStream(new FileInputStream(file));
            // Set on open, before reading, so errors raised in read() name this directory.
            directory = file.getParent();
        }
        
        /* Trues to open license file in specified directory, does not throw
         * exception if fails.
         */
        boolean tryOpen(String dir)
        {
            try
            {
                // A null directory, such as an unset environment variable, just moves the search
                // on.
                if (dir == null)
                    return false;
                open(dir);
                return true;
            }
            catch (FileNotFoundException e)
            {
                return false;
            }
        }
        
        /* Closes the input stream */
        void close() throws IOException
        {
            if (in != null)
                in.close();
        }
        
        /* Reads license file */        
        void read() throws LicenseException, IOException
        {
            // testKey consumes random; the reseed below restores the position explicitly.
            Key testKey = new Key(random, true);
            key = new Key();
            
            key.version = readInt();
            key.year = readInt();
            key.month = readInt();
            key.day = readInt();
            for (int i = 0; i < Key.NUM_BITS; ++i)
                key.keysequence[i] = readInt();

            // A day not divisible by 3 marks a version stored XOR-masked; unmask it before
            // comparing.
            if (key.day % 3 != 0)
                key.version ^= 0x155;
            if (key.version != testKey.version)
                throw new LicenseException(getDirectory(),
                    "License not valid for this version of software");
            
            if (key.day % 3 == 0)
            {
                // Adds the same offsets the Key constructor draws: skip the NUM_BITS keysequence
                // draws, then year, month, day in that order. Afterwards both kinds of stored key
                // hold dates in one form.
                random.srand(key.version);
                for (int i = 0; i < Key.NUM_BITS; ++i)
                    random.rand();
                key.year += random.rand() % MOD;
                key.month += (random.rand() % MOD);
                key.day += (random.rand() % MOD);
                if (key.day % 3 == 0)
                    ++key.day;
            }
            
            int pow2i = 1;
            int tempLBits = 0, tempMBits = 0;
            // Each difference must be 0..3: bit 0 goes to mbits, bit 1 to lbits, at position i.
            // Diffs 1, 2, 3 at i = 0..2 give mbits 5 and lbits 6. With 31 bits the top position
            // 2^30 fits in an int.
            for (int i = 0; i < Key.NUM_BITS; ++i, pow2i *= 2)
            {
                int diff = key.keysequence[i] - testKey.keysequence[i];                    
                switch(diff)
                {
                case 0:
                    break;
                case 1:
                    tempMBits += pow2i;
                    break;
                case 2:
                    tempLBits += pow2i;
                    break;
                case 3:
                    tempLBits += pow2i;
                    tempMBits += pow2i;
                    break;
                default:
                    throw new LicenseException(getDirectory(),
                        "Invalid license bits");
                }
            }
            
            final int VERSION_SIZE = 80;
            in.skip(VERSION_SIZE);
            // A non-numeric ID throws NumberFormatException, which the constructor's IOException
            // catch does not handle.
            long licenseID = Long.parseLong(readEncryptedString());
            
            hostname = readNonEncryptedString();
            message = readEncryptedString();
            
            // isTemp, lbits and mbits change only once every read has succeeded.
            isTemp = licenseID == 19781206L;
            lbits = tempLBits;
            mbits = tempMBits;
        }
    }
    
    /**
     * Constructs a license object.
     * 
     * @param dir directory to search license file in.
     */

    public License(String dir, Environment env) throws LicenseException
    {
        try
        {
            Reader reader = new Reader();
            try
            {
                // Search order: given dir, then LICFORTMP, then the working directory; only the
                // last open throws when the file is absent.
                if (!reader.tryOpen(dir) &&
                    !reader.tryOpen(env.getVariable("LICFORTMP")))
                    reader.open(env.getWorkingDir());
                reader.read();
            }
            finally
            {
                // Runs on every path; close skips a stream that was never opened.
                reader.close();
            }
        }
        catch (IOException e)
        {
            // With a dir given, any IOException is reported against that directory, even if a
            // fallback failed. LicenseException is unchecked and passes through.
            if (dir != null)
                throw new LicenseException("License not found in the specified directory:\n" + dir);
            else
                throw new LicenseException(e);
        }
    }
    
    /**
     * Returns true iff license is temporary.
     * 
     * @return true iff license is temporary.
     */

    public boolean isTemporary()
    {
        return isTemp;
    }
    
    /**
     * Returns the license message.
     *
     * @return the license message
     */

    public String getMessage()
    {
        return message;
    }
    
    /**
     * Returns the host name.
     *
     * @return the host name
     */

    public String getHostName()
    {
        return hostname;
    }
    
    /**
     * Returns the lbits value of the license.
     * 
     * @return number of lbits in license
     */

    public int getLBits()
    {
        return lbits;
    }

    /**
     * Returns the mbits value of the license.
     * 
     * @return number of mbits in license
     */

    public int getMBits()
    {
        return mbits;
    }

    /**
     * Return true iff license has expired
     */

    public boolean hasExpired()
    {
        // Both keys take offsets from the same seed and the day adjustment hits both alike, so
        // encoded values order like dates. The license stays valid on its expiry day.
        Key currentKey = new Key(new Random(), true);
        return (key.year < currentKey.year || 
               (key.year == currentKey.year &&
                (key.month < currentKey.month ||
                 key.month == currentKey.month &&
                 key.day < currentKey.day)));
    }
        
    /**
     * Returns expiry date of license.
     * 
     * @return expiry date of license
     */

    public Date getExpiryDate()
    {
        Key zeroKey = new Key(new Random(), false);
        Calendar calendar = new GregorianCalendar();
        // Subtracting the zero key's offsets and dividing by 3 recovers each field: (6589 - 517) /
        // 3 = 2024. The time of day stays the current one.
        calendar.set((key.year - zeroKey.year) / 3,
            (key.month - zeroKey.month) / 3 - 1,
            (key.day - zeroKey.day) / 3);
        return calendar.getTime();
    }

    /**
     * Returns the directory with the license which is being used.
     * 
     * @return directory with the license which is being used
     */

    public String getDirectory()
    {
        return directory;
    }
    
    static final int MOD = 10000;
}
