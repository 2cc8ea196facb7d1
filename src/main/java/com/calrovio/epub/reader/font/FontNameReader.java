/*
 * Reads a family name from a font file by parsing its header, table directory and name table. All
 * read helpers share the fp field, which readFontName opens and closes around each call, so one
 * instance must not serve two calls at once.
 */
package com.calrovio.epub.reader.font;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class FontNameReader {

	private RandomAccessFile fp = null;
	
    private int readByte() throws IOException {
    	
        return fp.read() & 0xFF;
    }
    
    /**
     * Big-endian 16-bit read from the buffer, so bytes 0x01 0x02 give 258. It does no bounds
     * check, so pos + 1 must lie inside the buffer.
     */
    private int readUnsignedShort(byte[] buffer, int pos) {
        
    	short ch1 = (short) (buffer[pos] & 0xFF);
        short ch2 = (short) (buffer[pos + 1] & 0xFF);
        return (ch1 << 8) | ch2;
    }
    
    /**
     * Throws when a single read returns fewer bytes than the buffer holds.
     */
    private void readFully(byte[] buffer) throws IOException {
    	
    	int bytesRead = fp.read(buffer);
    	if (bytesRead != buffer.length) throw new IOException();
    }
    
    private int readShort() throws IOException {
	
    	int ch1 = this.readByte();
    	int ch2 = this.readByte();
    	
    	return (ch1 << 8) + (ch2);
    }
	
    private int readInt() throws IOException {
    	
        int ch1 = this.readByte();
        int ch2 = this.readByte();
        int ch3 = this.readByte();
        int ch4 = this.readByte();
        
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
    
    /**
     * Returns the first record with platform 1 and name id 1, decoded with the default charset. It
     * returns null when the header tag is not one of the two accepted values, the name table is
     * out of range or under 6 bytes, no record matches, or an IO error occurs.
     */
    public String readFontName(String path) {

    	String name = null;
    	
    	try {
    		fp = new RandomAccessFile(path, "r");
    		
            int tag = readInt();            // tag
            if (tag != 0x74727565 && tag != 0x00010000) {
                return name;
            }
            
            int numTables = readShort();    // numTables
            readShort();                    // searchRange
            readShort();                    // entrySelector
            readShort();                    // rangeShift

            // now read all tables
            for (int i = 0; i < numTables; i++) {
            	tag = readInt();            // table tag
                readInt();                  // checksum
                
                int offset = readInt();     // offset
                int length = readInt();     // length
                
                if (tag == 0x6E616D65) {    // is name table
                	// The long sum keeps offset plus length from overflowing int before it is
                	// compared with the file length.
                	if (offset < 0 || length < 6 || (long) offset + length > fp.length()) {
                		return name;
                	}
                	
                	byte[] names = new byte[length];
                    fp.seek(offset);
                    readFully(names);
                    
                    int numRecords = readUnsignedShort(names, 2);
                    int strOffset = readUnsignedShort(names, 4);
                    
                    for (int j = 0; j < numRecords; ++j)
                    {
                    	// Records follow the 6-byte table header, so record j = 2 starts at 6 + 24
                    	// = 30. Platform id sits at +0, name id at +6, length at +8 and offset at
                    	// +10.
                    	int recordOff = 6 + j * 12;     // 12 bytes per record info
                    	if (recordOff + 12 > names.length) break;
                    	
                    	int platID = readUnsignedShort(names, recordOff);
                    	int nameID = readUnsignedShort(names, recordOff + 6);
                    	// only the font family name of the Macintosh platform
                    	if (nameID == 1 && platID == 1) {
                    		int recordLen = readUnsignedShort(names, recordOff + 8);
                    		int recordPos = readUnsignedShort(names, recordOff + 10);
                    		
                    		// Record offsets are relative to the string storage start read from
                    		// byte 4 of the table.
                    		recordPos += strOffset;
                    		if (recordPos >= 0 && recordPos + recordLen < names.length) {
                    			return new String(names, recordPos, recordLen);
                    		}
                    	}
                    }
                }
            }
            
    	} catch (FileNotFoundException e) {
    		name = null;
    		
    	} catch (IOException e) {
    		name = null;
    	} finally {
    		if (fp != null) {
    			try {
    				fp.close();
    			} catch (IOException e) {
    			}
    			fp = null;
    		}
    	}
    	
    	return name;
    }
}
