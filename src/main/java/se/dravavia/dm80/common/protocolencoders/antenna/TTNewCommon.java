/*
 * Builds an outgoing TTNew message as a string. A 24-byte frame is filled with a fixed four-byte
 * header, the first two bytes of DATA, the alarm code and 0x0E padding. A two-nibble checksum is
 * then computed over bytes 2–21 using the BCD helpers DoBCD and Swap, and the whole frame is
 * rendered byte by byte into characters. The KOM argument is only written to the debug log.
 */
package se.dravavia.dm80.common.protocolencoders.antenna;

import se.dravavia.dm80.common.logger.SttLogger;

public class TTNewCommon
{
    public static int PROTOCOL_ID = 8;
    //Const values for DTMFChar
    //: these are the numbers which are sent to the DTMF generator in asterisk
    //:
    //: DTMF_None can be used to signal not to send any DTMF
    final static int DTMF_0    = 0;
    final static int DTMF_1    = 1;
    final static int DTMF_2    = 2;
    final static int DTMF_3    = 3;
    final static int DTMF_4    = 4;
    final static int DTMF_5    = 5;
    final static int DTMF_6    = 6;
    final static int DTMF_7    = 7;
    final static int DTMF_8    = 8;
    final static int DTMF_9    = 9;
    final static int DTMF_A    = 10;
    final static int DTMF_B    = 11;
    final static int DTMF_C    = 12;
    final static int DTMF_D    = 13;
    final static int DTMF_STAR = 14;
    final static int DTMF_SQUARE  = 15;
    final static int DTMF_NONE = 255;

    public static String constructCompleteMessage(String KOM, String DATA, String AlarmCode , SttLogger logger)
            throws Exception
    {

        int i=0;
        int p=0;
        logger.debug("constructCompleteMessage AlarmCode "+AlarmCode+" KOM "+KOM+" DATA "+DATA);
        String fileString = "";
        // DATA needs at least 2 bytes and AlarmCode at least 3, because the debug lines below
        // index them directly and would throw ArrayIndexOutOfBoundsException otherwise.
        byte []data = DATA.getBytes();
        byte []code=AlarmCode.getBytes();

        logger.debug("Data "+data[0]+" "+data[1]);
        logger.debug("Code "+code[0]+" "+code[1]+" "+code[2]);

        byte value = 0;
        byte[] Array = new byte[24];

        logger.debug("before AlarmCode.length()");
        // The alarm code starts at index 6. Up to 16 bytes fit before index 22, where the checksum
        // goes; a longer code runs into the checksum slots or past the 24-byte array.
        p=6;
        for(i=0;i<AlarmCode.length();i++)
        {
            logger.debug("inside AlarmCode.length() "+code[i]);
            Array[p]=code[i];
            p++;
        }

        Array[0]=0x44;
        Array[1]=0x23;
        Array[2]=0x35;
        Array[3]=0x30;
        Array[4]=data[0];
        Array[5]=data[1];
        logger.debug("i= : "+i+" p= : "+p);

        // Pad the rest of the message up to the checksum with 0x0E
        for(i=p;i<22;i++)
             Array[i]=0x0E;

         // Checksum loop
         for(i=2;i<22;i++)
         {
             logger.debug("For i "+i);
             byte digitValue;
             // Only the low nibble counts. Values 0, 11, 13 and 15 count as 10, 14 (the 0x0E
             // padding) counts as 13, and the rest count at face value. The running sum stays
             // below 100, so it never exceeds 99+13=112 and fits in a signed byte.
             switch(Array[i]&0xF)
             {
                 case 0:{digitValue=10;break;}
                 case 11:{digitValue=10;break;}
                 case 13:{digitValue=10;break;}
                 case 14:{digitValue=13;break;}
                 case 15:{digitValue=10;break;}
                 default:digitValue=(byte)(Array[i]&0xF);
             }
             value = (byte) (value+digitValue);
             if(value>=100)
                 value-=100;

         }
         // Example trace: a sum of 47 becomes 0x47, +102 gives 0xAD, ^0xFF then ++ gives 0x53,
         // DoBCD leaves it as is, Swap gives 0x35, +17 gives 0x46, and Swap gives 0x64.
         byte checksumBCD = (byte)((((value/10) * 16) + (value%10)));
         checksumBCD = (byte)(checksumBCD + 102);
         checksumBCD^=0xFF;
         checksumBCD++;
         // A negation that wraps to zero is bumped by 6 before the BCD adjust.
         if((checksumBCD & 0xFF) == 0)
         {
             checksumBCD+=6;
         }
         checksumBCD=(byte)DoBCD(checksumBCD);
         checksumBCD=(Swap(checksumBCD));
         checksumBCD=(byte)(checksumBCD+17);
         checksumBCD=(Swap(checksumBCD));
         // A whole byte of 0x0A loses its low nibble, and a high nibble of 0xA is cleared below.
         if((checksumBCD&0xFF) == 0xA)
             checksumBCD&=0xF0;
         if((checksumBCD&0xF0)==0xA0)
             checksumBCD&=0x0F;

        int value2=(checksumBCD&0xFF);
        logger.debug("N1 "+checksumBCD);
          Array[23] = (byte)(value2&0xF);
         // Array[22] receives the high nibble and Array[23] the low nibble, so 0x64 yields 6 and
         // 4.
         Array[22] = (byte)((((value2&0x0F)<<4)+((value2&0xF0)>>4))&0x0F);
         Array[23]&=0x0F;
         Array[22]&=0x0F;

         logger.debug("Array[22] "+(Array[22]&0x0F));
         logger.debug("Array[23] "+(Array[23]&0x0F));

         String test="";

         logger.debug("String"+Array);
         char[] Ar = new String(Array).toCharArray();
         logger.debug("String"+Array);
         // Padding 0x0E renders as "*", and header and digit bytes render as their characters. Any
         // other byte is appended as a decimal number, so checksum nibbles 6 and 4 appear as "6"
         // and "4", and a nibble of 10–15 becomes two characters.
         for(i=0;i<24;i++)
         {
             if(Array[i]==0x0E)
             {
                 fileString+="*";
             }
             else if(Array[i]==0x35)
             {
                 fileString+="5";
             }
             else if(Array[i]==0x30)
             {
                 fileString+="0";
             }
             else if(Array[i]==0x37)
             {
                 fileString+="7";
             }
             else if(Array[i]==0x31)
             {
                 fileString+="1";
             }
             else if(Array[i]==0x32)
             {
                 fileString+="2";
             }

             else if(Array[i]==0x33)
             {
                 fileString+="3";
             }

             else if(Array[i]==0x34)
             {
                 fileString+="4";
             }
             else if(Array[i]==0x36 || Array[i]==0x38 || Array[i]==0x39)
             {
                 fileString+=(char)Array[i];
             }

             else if(Array[i]==0x44)
             {
                 fileString+="D";
             }
             else if(Array[i]==0x23)
             {
                 fileString+="#";
             }
             else fileString+=Array[i];
             logger.debug("String"+fileString);

         }
         return fileString;
     }

    private static byte DoBCD(byte value)
    {
        // Adds 6 to a low nibble above 9 and 0x60 when the high nibble exceeds 9; for example,
        // 0x4C becomes 0x52.
        if ((value& 0x0f) > 9)
        {
            value += 6;
        }
        if ((value & 0xf0) > 0x90)
        {
            value +=0x60;
        }
        return value;
    }

    static byte Swap(byte value)
    {
    	// Exchanges the two nibbles, so 0x35 becomes 0x53. Masking after int promotion keeps
    	// negative bytes from sign-extending into the result.
    	return (byte)(((value&0x0F)<<4)+((value&0xF0)>>4));
    }
}
