/*
 * Reads the first valid MPEG audio frame header found in a byte buffer and derives bit rate,
 * sample rate, channel mode and length from it. ReadMP3Information slides a four-byte window until
 * the packed value in bithdr passes IsValidHeader. It then skips the side information after the
 * header and looks for a 12-byte "Xing" block, whose frame count switches the bit rate to an
 * average over the file. Every field extractor reads bithdr, and isVBitRate and vFrames must be
 * set before getBitrate runs, so the public fields hold results only after a call that returned
 * true.
 */
package com.evdelio.android.mediaplayer;

public class MpegHeader
{
  /**
   * In kilobits per second, taken from the table or, for a Xing file, averaged over the file.
   */
  public int bitRate;
  /**
   * Sample rate in hertz.
   */
  public int frequency;
  public AudioMode mode;
  /**
   * Result of getLengthInSeconds; see there for its units.
   */
  public int length;
  public long fileSize;
  /**
   * The 32-bit header last loaded, most significant byte first; every index method reads from it.
   */
  private long bithdr;
  /**
   * Frame count from the Xing block, or -1 when its flag bit 0 is clear.
   */
  int vFrames;
  private boolean isVBitRate;

  /**
   * Returns false when no valid frame header is found; the scan never reads past header.length,
   * and a tag that does not fit in the buffer is treated as absent.
   */
  public boolean ReadMP3Information(byte[] header, long fileSize)
  {
    int intPos = 0;
    byte[] bytHeader = new byte[4];
    byte[] bytVBitRate = new byte[12];

    this.fileSize = fileSize;
    
    if (header.length < 4)
      return false;

    do
    {
      for (int i = intPos; i < intPos + 4; i++)
         bytHeader[i - intPos] = header[i];
      // intPos is advanced before the validity test, so when the loop stops it is one past the
      // header's first byte; a header at offset 0 leaves intPos at 1.
      intPos++;
      LoadMP3Header(bytHeader);
    } while (!IsValidHeader() && (intPos + 4 <= header.length));

    if (!IsValidHeader())
      return false;

    // Adding 3 lands just after the four header bytes. The side-information size then depends on
    // whether the version index is 3 and the mode index is 3 (mono): 17 or 32 bytes for version 3,
    // 9 or 17 otherwise.
    intPos += 3;
    if (this.VersionIndex() == 3)
    {
       if (this.ModeIndex() == 3)
          intPos += 17;
       else
          intPos += 32;
    }
    else
    {
       if (this.ModeIndex() == 3)
          intPos += 9;
       else
          intPos += 17;
    }

    // Copies at most 12 bytes and stops at the buffer end, so a short buffer leaves the rest of
    // bytVBitRate zero.
    for (int i = intPos; i < intPos + 12 && i < header.length; i++)
    {
       bytVBitRate[i - intPos] = header[i];
    }

    // Must be set before the getters below, because getBitrate and getNumberOfFrames branch on it;
    // a block that does not fit whole is never tested.
    isVBitRate = (intPos + 12 <= header.length) && LoadVBRHeader(bytVBitRate);

    this.bitRate = this.getBitrate();
    this.frequency = this.getFrequency();
    this.mode = this.getMode();
    this.length = this.getLengthInSeconds();

    return true;
  }
  
  private void LoadMP3Header(byte[] header)
  {
    // Masking with 0xff stops negative bytes from sign-extending before the shifts.
    bithdr = ((long)(header[0] & 0xff) << 24) | ((long)(header[1] & 0xff) << 16) | ((long)(header[2] & 0xff) << 8) | ((long)header[3] & 0xff);
  }

  private boolean LoadVBRHeader(byte[] inputheader)
  {
    boolean retval = true;

    if ((inputheader[0] != 'X') || (inputheader[1] != 'i') || (inputheader[2] != 'n') || (inputheader[3] != 'g'))
    {
      retval = false;
    }
    else
    {
      int flags = ((inputheader[4] & 0xff) << 24) | ((inputheader[5] & 0xff) << 16) | ((inputheader[6] & 0xff) << 8) | (inputheader[7] & 0xff);
      // Only bit 0 of the flags is checked; when it is set, bytes 8 to 11 hold the big-endian
      // frame count. The method still returns true when the bit is clear.
      if ((flags & 1) == 1)
      {
        vFrames = ((inputheader[8] & 0xff) << 24) | ((inputheader[9] & 0xff) << 16) | ((inputheader[10] & 0xff) << 8) | (inputheader[11] & 0xff);
      }
      else
      {
        vFrames = -1;
      }
    }
    return retval;
  }

  private boolean IsValidHeader()
  {
      // Rejects the values the MPEG header reserves or disallows: a sync that is not all 11 ones,
      // version 1, layer 0, bit-rate index 0 or 15, frequency 3 and emphasis 2.
      return ((FrameSync() & 2047) == 2047 && ((VersionIndex() & 3) != 1) && ((LayerIndex() & 3) != 0) && ((BitrateIndex() & 0xf) != 0) && ((BitrateIndex() & 0xf) != 0xf) && ((FrequencyIndex() & 3) != 3) && ((EmphasisIndex() & 3) != 2));
  }

  private int FrameSync()
  {
    return (int)((bithdr >> 21) & 2047);
  }

  private int VersionIndex()
  {
    return (int)((bithdr >> 19) & 3);
  }

  private int LayerIndex()
  {
    return (int)((bithdr >> 17) & 3);
  }

  private int ProtectionBit()
  {
    return (int)((bithdr >> 16) & 1);
  }

  private int BitrateIndex()
  {
    return (int)((bithdr >> 12) & 0xf);
  }

  private int FrequencyIndex()
  {
    return (int)((bithdr >> 10) & 3);
  }

  private int PaddingBit()
  {
    return (int)((bithdr >> 9) & 1);
  }

  private int PrivateBit()
  {
    return (int)((bithdr >> 8) & 1);
  }

  private int ModeIndex()
  {
    return (int)((bithdr >> 6) & 3);
  }

  private int ModeExtIndex()
  {
    return (int)((bithdr >> 4) & 3);
  }

  private int CoprightBit()
  {
    return (int)((bithdr >> 3) & 1);
  }

  private int OrginalBit()
  {
    return (int)((bithdr >> 2) & 1);
  }

  private int EmphasisIndex()
  {
    return (int)(bithdr & 3);
  }

  private double Version()
  {
    double[] ver = { 2.5, 0.0, 2.0, 1.0 };
    return ver[VersionIndex()];
  }

  private int Layer()
  {
    // Layer index 3 gives layer 1, and index 1 gives layer 3.
    return 4 - LayerIndex();
  }

  private int getBitrate()
  {
    int retVal = 0;

    if (isVBitRate)
    {
      // Example: 4,180,000 bytes over 10,000 frames is 418 bytes a frame; at 44100 Hz with
      // coefficient 144, 418 × 44100 / 144000 gives 128.
      double medFrameSize = (double)fileSize / getNumberOfFrames();
      retVal = (int)(medFrameSize * getFrequency() / (((LayerIndex() == 3) ? 12.0 : 144.0) * 1000.0));
    }
    else
    {      
       int[][][] bitrate = new int[2][][];
       bitrate[0] = new int[3][];
       // MPEG2 or 2.5 - Layer 3
       bitrate[0][0] = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
       // MPEG2 or 2.5 - Layer 2
       bitrate[0][1] = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
       // MPEG2 or 2.5 - Layer 1
       bitrate[0][2] = new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0};

       // MPEG1 - Layer 3
       bitrate[1] = new int[3][];
       bitrate[1][0] = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
       // MPEG1 - Layer 2
       bitrate[1][1] = new int[]{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0};
       // MPEG1 - Layer 1
       bitrate[1][2] = new int[]{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0};

       // VersionIndex & 1 is 1 only for index 3, and LayerIndex minus 1 maps index 1 to row 0. So
       // version 3, layer index 1 and bit-rate index 9 give 128.
       retVal = bitrate[VersionIndex() & 1][LayerIndex() - 1][BitrateIndex()];
    }
	return retVal;
  }

  private int getFrequency()
  {
     // Sample rate
     int[][] frequency = { new int[] { 32000, 16000, 8000 }, new int[3], new int[] { 22050, 24000, 16000 }, new int[] { 44100, 48000, 32000 } };

     // Row 1 is all zeros, but IsValidHeader rejects version index 1; version 3 with index 0 gives
     // 44100.
     return frequency[VersionIndex()][FrequencyIndex()];
  }

  private AudioMode getMode()
  {
	  AudioMode retVal;
	  int modeIndex = ModeIndex();
	  switch(modeIndex) 
	  {
	    case 1:
	    	retVal = AudioMode.JointStereo;
	      break;
	    case 2:
	    	retVal = AudioMode.DualChannel;
	      break;
	    case 3:
	    	retVal = AudioMode.SingleChannel;
	      break;
	    // The mode index has only two bits, so default just shares the Stereo branch.
	    default:
	    case 0:
	    	retVal = AudioMode.Stereo;
	      break;
	  }

	  return retVal;
  }
  
  private int getLengthInSeconds()
  {
	  // With bitRate in kilobits per second, the quotient counts thousandths of a second:
	  // 4,800,000 bytes at 128 gives 300,000. A bit rate of 0 throws ArithmeticException.
	  return (int)(fileSize * 8 / getBitrate());
  }

  public int getDuration(long fileLength)
  {
	  // Applies the same formula to a length the caller supplies, using the header from the last
	  // ReadMP3Information call.
	  return (int)(fileLength * 8 / getBitrate());
  }
  
  private int getNumberOfFrames()
  {
	  int retVal;
	if (!isVBitRate)
	  {
	     // Reverses the frame-size rule in getBitrate: 144 × 128000 / 44100 is about 417.96 bytes
	     // a frame, so 4,180,000 bytes gives 10,000 frames.
	     double medFrameSize = ((LayerIndex() == 3) ? 12 : 144) * ((1000.0 * getBitrate()) / getFrequency());
	     retVal = (int)(fileSize / medFrameSize);
	  }
	  else
	     retVal = vFrames;
	
	return retVal;
  }
}
