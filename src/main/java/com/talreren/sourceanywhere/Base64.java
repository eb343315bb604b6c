/*
 * Encodes bytes as standard Base64 text using '+', '/' and '=' padding. encode walks the input
 * three bytes at a time and appends the four characters that encodeBlock builds for each group.
 */
package com.talreren.sourceanywhere;

public class Base64 {
	private static char[] encodeBlock( byte[] raw, int offset ) {
		int block = 0;
		// slack counts the bytes after raw[offset], and end caps the group at three bytes. For a
		// 4-byte array at offset 3, slack is 0, so only raw[3] is read.
		int slack = raw.length - offset - 1;
		int end = (slack >= 2) ? 2 : slack;
		
		for( int i = 0; i <= end; i++ ) {
			byte b = raw[offset + i];
			// Java bytes are signed, so -1 becomes 255 before the shift. The first byte fills bits
			// 16-23 of block.
			int unsigned = (b<0) ? b+256 : b;
			block += unsigned << (8 * (2-i));
		}
		
		char[] base64 = new char[4];
		
		for (int i =0; i<4;i++){
			// Takes the 24-bit block six bits at a time, starting from the top.
			int sixbit = (block >>> (6*(3-i))) & 0x3f;
			base64[i] = encodeChar( sixbit );
		}
		
		// Missing bytes leave zero bits, so their characters become '='. One leftover byte gives
		// two '=' and two leftover bytes give one.
		if (slack <1)
			base64[2] = '=';
		if (slack <2)
			base64[3] = '=';
		return base64;
	}

	private static int decodeChar(char c) {
		if( c >= 'A' && c <= 'Z') return c - 65;
		else if( c >= 'a' && c <= 'z' ) return c - 97 + 26;
		else if( c >= '0' && c <= '9' ) return c - 48 + 52;
		else if( c == '+' ) return 62;
		else if( c == '/' ) return 63;
		else if( c == '=' ) return 0;
		else return -1;
	}

	private static char encodeChar( int i ) {
		if( i >= 0 && i <= 25 ) return (char) (65 + i);
		else if( i >= 26 && i <= 51 ) return (char)( 97 + (i-26) );
		else if( i >= 52 && i <= 61 ) return (char)( 48 + (i-52) );
		else if( i == 62 ) return '+';
		else if( i == 63 ) return '/';
		else return '?';
	}
	
	private static byte[] decode( String s ) {
		// count the trailing padding characters
		int padding = 0;
		for( int i = s.length()-1; s.charAt(i)=='='; i-- )
			padding++;
		
		byte[] buffer = new byte[((s.length()*6)/8) - padding];
		int mask = 0xFF;
		int index = 0;
		
		for( int i = 0; i < s.length(); i+=4 ) {
			int c = (decodeChar( s.charAt( i ) ) << 18)
				+ (decodeChar( s.charAt( i+1 ) ) << 12)
				+ (decodeChar( s.charAt( i+2 ) ) << 6)
				+ decodeChar( s.charAt( i+3 ) );

			for( int j = 0; j < 3 && index+j < buffer.length; j++ )
				buffer[index+j] = (byte)((c >> (8*(2-j))) & mask);
			index += 3;
		}
		return buffer;
	}
	
	public static String encode(byte[] raw)
	{
		StringBuffer buf =  new StringBuffer();
		
		for (int i =0; i<raw.length;i+=3)
		{
			buf.append(encodeBlock(raw, i));
		}
		return buf.toString();
	}

}
