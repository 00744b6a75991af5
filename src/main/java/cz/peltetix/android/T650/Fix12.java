/*
 * Builds 12-byte command frames for a device reached through a BluetoothT650 link, checks the
 * replies and decodes the values in them. command and commandExt fill the shared buffer with a
 * fixed first byte, ADR_PC, netAdr, the command code, three parameters, four data bytes and a CRC
 * byte from crc. For CM_WRITE_128, commandExt also schedules a longer block on a Handler. response
 * accepts a reply only if its command byte matches buffer[3], the code last sent. It stores the
 * reply's fields for readReg and the text helpers, and the float helpers move between Java floats
 * and a four-byte layout with the sign and exponent bits rearranged.
 */
package cz.peltetix.android.T650;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

public class Fix12 {
    final static private String TAG = "Fix12";
   
    final public int CRC_POLYNOM = 0xA300;

    
    final public byte ADR_PC = 0x02;

    final public byte CM_RESET = 0;
    final public byte CM_START = 1;
    final public byte CM_STOP = 2;
    final public byte CM_SAFE = 3;
    final public byte CM_TEST = 4;
    final public byte CM_READ_REG = 5;
    final public byte CM_WRITE_REG = 6;
    final public byte CM_READ_MEM = 7;
    final public byte CM_WRITE_MEM = 8;
    final public byte CM_READ_1024 = 9;
    final public byte CM_ERASE_FL = 10;
    final public byte CM_SERVISNI_MOD = 10;
    final public byte CM_READ_16K = 13;
    final public byte CM_SET_SPEED = 11;
    final public byte CM_ZERO = 20;
    final public byte CM_SET_SLEEP_TIME = 21;
    final public byte CM_SET_TIME = 22;
    final public byte CM_SET_DATE = 23;
    final public byte CM_START_RECORD = 29;
    final public byte CM_POWER_OFF = 30;
    final public byte CM_ERASE_RECORDS = 31;
    final public byte CM_STOP_RECORD = 32;
    final public byte CM_READ_ALL = 33;
    final public byte CM_READ_128 = 34;
    final public byte CM_WRITE_128 = 35;
    final public byte CM_SET_ROUTERS = 41;
    final public byte CM_READ_RSSI = 42;
    final public byte CM_READ_ALL_T600 = 75;

    final public byte CM_BOOTMODE = 12;
    final public byte CM_MEASURE = 13;
    final public byte CM_SET_OUTPUT = 14;
    final public byte CM_CTI_MBUS = 15;
    final public byte CM_CTI_STX = 16;
    final public byte CM_WRITE_CODE = 20;
    
    final public byte RG_STATUS = 0;
    final public byte RG_ADR_FLASH = 1;
    final public byte RG_RINGS = 2;
    final public byte RG_MIN_HOD_DEN_MESIC = 3;
    final public byte RG_ROK = 4;

    final public byte CM_PRECTI_ADR_ID = 10;
    final public byte CM_ZMER_TEPL = 11;
    final public byte CM_ZMER_EN_OBJ = 12;
    final public byte CM_ZMER_BAT = 13;
    final public byte CM_PRECTI_CIT = 14;
    final public byte CM_NULUJ_CIT = 15;
    final public byte CM_INIT_MBUS = 16;
    final public byte CM_GEN_PULZY = 17;
    final public byte CM_ZMER_CIT_AB = 18;

    final public byte CM_TEST_IPHONE_1 = 121;
    final public byte CM_TEST_IPHONE_100_IN = 122;
    final public byte CM_TEST_IPHONE_100_OUT = 123;


    
    final public byte RG_PFM_TLAK = 1;
    final public byte RG_ENERGIE = 1;
    final public byte RG_OBJEM = 2;
    final public byte RG_CITAC_A = 3;
    final public byte RG_CITAC_B = 4;
    final public byte RG_CAS_PROVOZU = 5;
    final public byte RG_VYSSI_T = 6;
    final public byte RG_NIZSI_T = 7;
    final public byte RG_VYKON = 8;
    final public byte RG_PRUTOK = 9;
    final public byte RG_BATERIE = 10;
    final public byte RG_ZAT_BATERIE = 11;
    final public byte RG_CITAC_1 = 12;
    final public byte RG_CITAC_2 = 13;
    final public byte RG_ADR_SON = 14;
    final public byte RG_ID_SON = 15;
    final public byte RG_PULZY1 = 16;
    final public byte RG_PULZY2 = 17;
    final public byte RG_PULZY3 = 18;
    final public byte RG_JEDNOTKY_E = 19;
    final public byte RG_JEDNOTKY_O = 20;
    final public byte RG_JEDNOTKY_A = 21;
    final public byte RG_JEDNOTKY_B = 22;

    /**
     * Sizes of the extended block: responseExtraBytes expects 119 data bytes plus one CRC byte,
     * 120 in all.
     */
    final public static int bytesInResponse = 132;
    public static final int extraBytesInResponse = 119;
    public static final int extraBytesInResponseAndCrc = 120;

    /**
     * The low three bits of each type code give its byte count, which response reads back as
     * length; for example TYP_WORD is 18, so 18 & 7 gives 2, and TYP_FLOAT is 36, so 36 & 7 gives
     * 4.
     */
    public final byte TYP_4_BYTES = 4;
    public final byte TYP_3_BYTES = 3;
    public final byte TYP_BYTE = 1;
    public final byte TYP_INT = 2;
    public final byte TYP_WORD = 2|16;
    public final byte TYP_FLOAT = 32|4;
    public final byte TYP_IFLOAT = 0x10|32|4;

    int timeOut, timeWaiting;
    int nPocet,nPocet2;
    /**
     * buffer holds the last frame sent, and response compares a reply's command byte with
     * buffer[3], so every send overwrites what the next reply is matched against.
     */
    byte[] buffer = new byte[1024];
    byte[] bufferResponse = new byte[1024];
    byte[] bufferExt = new byte[1024];
    byte[] buffer128 = new byte[129];

    public Ubyte ubyte = new Ubyte();  
    /**
     * netAdr is 0 after broadcast and 1 after pointToPoint; response filters on the reply's
     * address only when netAdr is greater than 1.
     */
    byte netAdr, recAdr, typReg, jednotka, length;
    byte par1, par2, par3;
    int responseByte; // 1
    int responseByte2;
    int responseWord, responseWord2; // 2
    long responseLong; // 4

    BluetoothT650 bluetoothT650 = null;

    Fix12() {
        Init();
    }

    void setBluetooth( BluetoothT650 bluetoothT650) {
    	this.bluetoothT650 = bluetoothT650;
    }

    /**
     * Reverses the big-endian float bytes so arr[3] holds sign and high exponent bits, then writes
     * the exponent byte first, followed by sign plus the top 7 mantissa bits, then the two lower
     * mantissa bytes; for example 1.0f, bytes 3F 80 00 00, gives h3 = 1 + (0x3F << 1) = 0x7F and
     * buf gets 7F 00 00 00.
     */
    void intelToPic(byte[] buf, int adr, float hodnota)
    {
        byte arr[] = new byte[4]; // BUFFER FOR BYTES
        ByteBuffer b = ByteBuffer.allocate(16); // 4 FOR FLOAT / 8 FOR DOUBLE
        b.putFloat(hodnota);        // WRITE INCOMING FLOAT TO ByteBuffer
        b.rewind();                 // PREPARE TO READ
        int i;
        for(i=3; i >=0; i--)             // READ REVERSE
        {
            arr[i] = b.get();
        }

        int h3 = (ubyte.seti(arr[2]) & 0x80)/128;
        h3 = h3 + ((ubyte.seti(arr[3]) & 0x7F)<<1);
        int h2 = ubyte.seti(arr[3]) & 0x80;

        buf[0+adr] = ubyte.set(h3);
        buf[1+adr] = ubyte.set((arr[2] & 0x7F)+h2);
        buf[2+adr] =  arr[1];
        buf[3+adr] =  arr[0];
    }

    /**
     * Stores the float's IEEE bytes in reverse order: the first byte read, the most significant,
     * lands at buf[adr+3] and the least significant at buf[adr].
     */
    void intelToIntel(byte[] buf, int adr, float hodnota)
    {
        ByteBuffer b = ByteBuffer.allocate(16); // 4 FOR FLOAT / 8 FOR DOUBLE
        b.position();
        b.putFloat(hodnota);        // WRITE INCOMING FLOAT TO ByteBuffer
        b.rewind();                 // PREPARE TO READ
        b.position();

        for(int i=0; i < 4; i++)             // READ FORWARD
        {
            buf[3+adr-i] = b.get();
        }
        b.position();
    }

    /**
     * Inverse of intelToPic: rebuilds sign plus the top 7 exponent bits and then the low exponent
     * bit plus the mantissa high bits, and reads them as a big-endian float; for example 7F 00 00
     * 00 gives hB 3F 80 00 00, which is 1.0f.
     */
    public float picToIntel(byte[] buf, int adr)
    {
        byte arr[] = new byte[4]; // BUFFER FOR BYTES
        int hB[] = new int[4];
        ByteBuffer b = ByteBuffer.allocate(16); // 4 FOR FLOAT / 8 FOR DOUBLE
        hB[0] = (ubyte.seti(buf[1+adr]) & 0x80)+(ubyte.seti(buf[0+adr]) >> 1);
        hB[1] = (ubyte.seti(buf[0+adr]) & 0x01)*128+(ubyte.seti(buf[1+adr]) & 0x7F);
        hB[2] = ubyte.seti(buf[2+adr]);
        hB[3] = ubyte.seti(buf[3+adr]);

        for(int i=0; i < 4; i++)             // READ FORWARD
        {
            arr[i] = ubyte.set(hB[i]);
        }

        b.put(arr);
        return b.getFloat(0);
    }

    void setAdr(byte value){
        netAdr = value;
    }

    void broadcast(){
        netAdr = 0;
    }

    void pointToPoint(){
        netAdr = 1;
    }

    void sendData(byte[] data, int len)
    {
    	bluetoothT650.write(data, len);
    }

    /**
     * A non-null data array must have at least four bytes; null sends four zero bytes. The result
     * is true whenever the frame is handed to sendData, with no check of a reply.
     */
    boolean command(byte com, byte par1, byte par2, byte par3, byte[] data)
    {
        bluetoothT650.flushBufferBle();

        ubyte.set(par1);
        ubyte.integer();
        buffer[0] = -91;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr;
        buffer[3] = com;
        buffer[4] = par1;
        buffer[5] = par2;
        buffer[6] = par3;

        //data

        if ( data == null) {
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = 0;
            buffer[10] = 0;
        } else {
            buffer[7] = data[0];
            buffer[8] = data[1];
            buffer[9] = data[2];
            buffer[10] = data[3];
        }

        // crc covers buffer[1] to buffer[10], so it must run after all those bytes are set and
        // before the 12-byte send.
        buffer[11] = crc();
        sendData(buffer, 12);

        return true;
    }

    byte[] sendDataExtraData = null;
    int sendDataExtraLen = 0;

    /**
     * par1 doubles as the length of extraData, read back through ubyte into len.
     */
    boolean commandExt(byte com, byte par1, byte par2, byte par3, byte[] data, byte[] extraData)
    {
        bluetoothT650.flushBufferBle();

        ubyte.set(par1);
        int len = ubyte.integer();
        buffer[0] = -91;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr;
        buffer[3] = com;
        buffer[4] = par1;
        buffer[5] = par2;
        buffer[6] = par3;

        //data

        if ( data == null) {
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = 0;
            buffer[10] = 0;
        } else {
            buffer[7] = data[0];
            buffer[8] = data[1];
            buffer[9] = data[2];
            buffer[10] = data[3];
        }

        buffer[11] = crc();
        sendData(buffer, 12);

        // The extra block is sent 50 ms later from fields read at run time, so a second
        // CM_WRITE_128 before then replaces the pending block.
        if ( com == CM_WRITE_128) {
            sendDataExtraData = extraData;
            sendDataExtraLen = len;

            // extra data block follows the command after a short delay
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    sendDataExtra();
                    SystemClock.sleep(20);
                }
            };
            mHandlerRunDelayed.postDelayed(mRunnable, 50);
        }

        return true;
    }

    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs
     * Fix12.
     */
    private Handler mHandlerRunDelayed = new Handler();

    /**
     * extraData needs room for len + 1 bytes, because the CRC is written at index len and len + 1
     * bytes are sent.
     */
    void sendDataExtra()
    {
        sendDataExtraData[sendDataExtraLen] = crcLen(sendDataExtraData, sendDataExtraLen);
      	sendData(sendDataExtraData,(sendDataExtraLen+1));
    }

    /**
     * Frames shorter than 12 bytes are rejected, as are those whose command byte differs from the
     * last one sent. For CM_READ_REG the value type comes from par2. Bytes 7 to 10 are
     * little-endian: 01 02 03 04 gives responseWord 0x0201, responseWord2 0x0403 and responseLong
     * 0x04030201.
     */
    public boolean response(byte[] data, int size)
    {
        if ( size < 12)
        	return false;

        if ( data[2] != netAdr && netAdr > 1)
            return false;

        if ( data[3] != buffer[3] )
            return false;

        par1 = data[4];
        length = data[4];
        par2 = data[5];
        par3 = data[6];

        if ( data[3] == CM_READ_REG ) {
            length = (byte) (data[5] & 7);
            typReg = data[5];
            jednotka = data[6];
        }

        responseByte = ubyte.seti(data[7]);
        responseWord = responseByte+(ubyte.seti(data[8]) << 8);
        responseByte2 = ubyte.seti(data[9]);
        responseWord2 = responseByte2+(ubyte.seti(data[10]) << 8);
        responseLong = ((long) responseWord2 << 16) + responseWord;

        int i;//uloz data
        for (i=0; i<size; i++) {
            bufferResponse[i] = data[i];
        }


        return true;
    }

    /**
     * Accepts only a block of exactly 120 bytes, copying its first 119 into buffer128 and
     * comparing their crcLen with the last byte.
     */
    public boolean responseExtraBytes(byte[] data, int size)
    {
            if ( size != extraBytesInResponseAndCrc)
                return false;

            for (int i=0; i<extraBytesInResponse; i++) {
                buffer128[i] = data[i];
            }

            if ( crcLen(buffer128, extraBytesInResponse) == data[extraBytesInResponse]) {
                Log.d(TAG, "responseExtraBytes: CRC OK");
                return true;
            }
            Log.d(TAG, "responseExtraBytes: CRC CHYBA");
            return false;
    }

    boolean cmReset()
    {
        return command(CM_RESET, (byte)0, (byte)0, (byte)0, null);
    }

    boolean cmStart()
    {
        return command(CM_START, (byte)0, (byte)0, (byte)0, null);
    }

    boolean cmStop()
    {
        return command(CM_STOP, (byte)0, (byte)0, (byte)0, null);
    }

    boolean cmSafe()
    {
        return command(CM_SAFE, (byte)0, (byte)0, (byte)0, null);
    }

    boolean cmTest()
    {
        return command(CM_TEST, (byte)0, (byte)0, (byte)0, null);
    }

    boolean ReadReg(byte reg, byte[] value)
    {
        return command(CM_READ_REG, reg, (byte)0, (byte)0, value);
    }

    /**
     * typReg and the value here are from the last CM_READ_REG reply that response() accepted.
     */
    String readReg(byte reg)
    {
        String result = "";
        byte[] value = new byte[4];
        if (ReadReg(reg, value))
        {
        	// Both float types are decoded the same way, from the four data bytes starting at
        	// offset 7 of the stored reply; any other type code yields "*****".
        	switch (typReg){
	        	case(TYP_BYTE):
	        		result = Integer.toString(responseByte);
	        		break;
	        	case(TYP_INT):
	        		result = Integer.toString(responseWord);
	        		break;
	        	case(TYP_WORD):
	        		result = Integer.toString(responseWord);
	        		break;
	        	case(TYP_FLOAT):
	        		result = Float.toString(picToIntel(bufferResponse, 7));
	        		break;
	        	case(TYP_IFLOAT):
	        		result = Float.toString(picToIntel(bufferResponse, 7));
	        		break;
	        	default:
	        		result = "*****";
	        		break;
        	}
        }
        return result;
    }

    boolean writeReg( byte reg, byte[] data, byte par1, byte par2){
    	return command(CM_WRITE_REG, reg, par1, par2, data);

    }

    /**
     * The address is split across par2 and par3, low byte first: 0x1234 sends 0x34 then 0x12,
     * while n goes in par1.
     */
    boolean readMem(int address, byte[] data, byte n)
    {
        return command(CM_READ_MEM, n, loByte(address), hiByte(address), data);
    }

    boolean writeMem(int address, byte[] data, byte size)
    {
        return command(CM_WRITE_MEM, size, loByte(address), hiByte(address), data);
    }

    /**
     * Starts in point-to-point mode, so response accepts replies from any network address.
     */
    void Init()
    {
        timeOut = 333;
        timeWaiting=0;

        pointToPoint();
	}
	
    /**
     * Uses a 16-bit shift register over buffer[1] to buffer[10]. Each byte is ORed into the low
     * half, which is empty at that point because eight left shifts clear it and CRC_POLYNOM's low
     * byte is zero. Each of the eight shifts XORs in CRC_POLYNOM when the top bit was set, and the
     * high byte is returned.
     */
    byte crc(){
        int crc = 0;
        int j, k;
        j=1;
        while(j<11){
            ubyte.set(buffer[j]);
            crc = crc | ubyte.integer();
            for(k=0; k<8; k++){
                if(crc>=0x8000) crc=((crc<<1)^CRC_POLYNOM) ;
                    else crc=crc<<1;
                crc = crc&0xFFFF;
            }
            j++;
        }
        return (byte)(crc>>8);
    }

    /**
     * Same register as crc, but over data[0] to data[len - 1], so the caller picks the range; with
     * len 0 the register stays zero.
     */
    byte crcLen(byte[] data, int len)
    {
        int j;
        int crc = 0;
        int k;
        j=0;
        while(j<len){
            ubyte.set(data[j]);
            crc = crc | ubyte.integer();
            for(k=0; k<8; k++){
                if(crc>=0x8000)
                    crc=((crc<<1)^ CRC_POLYNOM) ;
                else
                    crc=crc<<1;
                crc = crc&0xFFFF;
            }
            j++;
        }

        ubyte.set(crc); return ubyte.hi();
    }

    /**
     * Expects the CRC byte right after the covered bytes, at data[len].
     */
    boolean checkCrc(byte[] data, int len)
    {
        byte crc1 = crcLen(data, len);
        byte crc0 = ubyte.set(data[len]);
        return ( crc1 == crc0);
    }

    /**
     * Gives the 12 bytes of the last sent frame as two uppercase hex digits each, separated by
     * single spaces, 35 characters in all.
     */
    public String asText(){
        int i;
        String result ="";
        for(i=0; i<12;i++)
        {
            result = result + String.format("%02X", ubyte.seti(buffer[i]));
            if (i < 11)
                result = result + " ";
        }
        return  result;
    }

    /**
     * With len 0 the loop never runs and the result is an empty string.
     */
    public String replyExtraAsText(byte[] replyExtra, int len){
        int i;
        String result ="";
        for(i=0; i<len;i++)
        {
            result = result + String.format("%02X", ubyte.seti(replyExtra[i]));
            if (i < (len-1))
                result = result + " ";
        }
        return  result;
    }

    public String replyAsText(){
        int i;
        String result ="";
        for(i=0; i<12;i++)
        {
            result = result +  String.format("%02X",ubyte.seti(bufferResponse[i]));
            if (i < 11)
                result = result + " ";
        }
        return  result;
    }

    /**
     * Takes bits 8 to 15, so 0x1234 gives 0x12; loByte keeps bits 0 to 7, giving 0x34.
     */
    byte hiByte(int value)
    {
        int l;
        l = (value >>8)&0xff;
        return (byte) (l) ;
    }

    byte loByte(int value)
    {
        int l;
        l = (value)&0xff;
        return (byte) (l) ;
    }

}
