/*
 * Loads a packed resource archive and returns its entries by full name, rebuilding PNG files from
 * stripped data when the header asks for it. The constructor parses names, extensions, a per-entry
 * int table and a shared palette buffer, then either packs all entry bytes into one buffer or
 * leaves them to per-source resources. readEntry finds an entry, loads its source if needed and
 * copies its bytes or calls buildPng. Parsing and buildPng share data and the position cursor.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PackedPngArchive
{
	// non-zero: entry data is kept in separate files named "<path>.<source>"
	private byte						separateSources;
	// 1: PNG entries are rebuilt from their stored chunks on read
	private byte						pngStripped;
	/**
	 * Raw resource while parsing, afterwards the packed entry bytes or the last loaded source
	 * resource.
	 */
	private byte[]						data;
	/**
	 * Read cursor into data, moved by readByte, readShort and buildPng.
	 */
	private int							position;
	private String[]					names;
	/**
	 * Per entry: [0] palette chunk index, [1] offset in data, [2] byte length, [3] extension
	 * index, [4] source number.
	 */
	private int[][]						entries;
	private String[]				  	extensions;
	private int[][]						paletteChunks;
	private byte[]						paletteData;
	private String						path;
	private int							currentSource	= -1;
	private static final byte[]			PNG_SIGNATURE	= new byte[] { (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10 };
	private static final byte[]			CHUNK_IHDR		= new byte[] { (byte)73, (byte)72, (byte)68, (byte)82 };
	private static final byte[]			CHUNK_PLTE		= new byte[] { (byte)80, (byte)76, (byte)84, (byte)69 };
	private static final byte[]			CHUNK_TRNS		= new byte[] { (byte)116, (byte)82, (byte)78, (byte)83 };
	private static final byte[]			CHUNK_IDAT		= new byte[] { (byte)73, (byte)68, (byte)65, (byte)84 };
	private static final byte[]			CHUNK_IEND		= new byte[] { 0, 0, 0, 0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130 };
	
	/**
	 * Header is read in a fixed order: separateSources, pngStripped, extension table, entry table, shared
	 * palette chunks, then entry data unless separateSources is non-zero.
	 */
	public PackedPngArchive( String path )
	{
		this.path = path;
		data = BinaryUtil.readResource( path );
		separateSources = (byte)readByte( );
		pngStripped = (byte)readByte( );
		// Each extension is a length byte followed by that many one-byte characters.
		extensions = new String[readShort( )];
		StringBuffer extensionBuffer = new StringBuffer( );
		for( int i = 0; i < extensions.length; i++ )
		{
			extensionBuffer.delete( 0, extensionBuffer.length( ) );
			int len = readByte( );
			extensionBuffer.delete( 0, extensionBuffer.length( ) );
			for( int j = 0; j < len; j++ )
			{
				extensionBuffer.append( (char)readByte( ) );
			}
			extensions[i] = extensionBuffer.toString( );
		}
		names = new String[readShort( )];
		entries = new int[names.length][5];
		StringBuffer nameBuffer = new StringBuffer( );
		for( int i = 0; i < names.length; i++ )
		{
			nameBuffer.delete( 0, nameBuffer.length( ) );
			int len = readByte( );
			for( int j = 0; j < len; j++ )
			{
				nameBuffer.append( (char)readByte( ) );
			}
			names[i] = nameBuffer.toString( );
			// Fields arrive as extension index, length, palette chunk; with separate sources a
			// source number and offset follow.
			entries[i][3] = readShort( );
			entries[i][2] = readShort( );
			entries[i][0] = readShort( );
			if( separateSources > 0 )
			{
				entries[i][4] = readByte( );
				entries[i][1] = readShort( );
			}
		}
		byte[] chunkData = null;
		int paletteOffset = 0;
		DataWriter paletteWriter = new DataWriter( );
		// Palette chunks are packed back to back into paletteData; [0] is the offset there, [1] the
		// length, so lengths 10 and 20 give offsets 0 and 10.
		paletteChunks = new int[readShort( )][2];
		for( int i = 0; i < paletteChunks.length; i++ )
		{
			paletteChunks[i][1] = readShort( );
			paletteChunks[i][0] = paletteOffset;
			paletteWriter.writeBytesRange( data, position, paletteChunks[i][1] );
			position += paletteChunks[i][1];
			paletteOffset += paletteChunks[i][1];
		}
		paletteData = paletteWriter.toByteArray( );
		paletteWriter.reset( );
		// Entry bytes are fetched per source in readEntry, so the raw buffer is dropped here.
		if( separateSources > 0 )
		{
			data = null;
			return;
		}
		// Packs entries back to back and records each start, relative to the new buffer: lengths
		// 100 and 50 give offsets 0 and 100.
		int offset = 0;
		DataWriter writer = new DataWriter( );
		for( int i = 0; i < entries.length; i++ )
		{
			entries[i][1] = offset;
			writer.writeBytesRange( data, position, entries[i][2] );
			position += entries[i][2];
			offset += entries[i][2];
		}
		data = null;
		data = writer.toByteArray( );
		writer.reset( );
	}
	
	public final byte[] readEntry( String name )
	{
		for( int i = 0; i < entries.length; i++ )
		{
			if( entryName( i ).equals( name ) )
			{
				if( separateSources > 0 && entries[i][4] != currentSource )
				{
					data = null;
					data = BinaryUtil.readResource( path + "." + entries[i][4] );
				}
				if( isPng( i ) && pngStripped == 1 )
				{
					return buildPng( i );
				}
				byte[] bytes = new byte[entries[i][2]];
				System.arraycopy( data, entries[i][1], bytes, 0, bytes.length );
				return bytes;
			}
		}
		return null;
	}

 /**
  * readEntry returns null for an unknown name, which makes data.length throw NullPointerException.
  */
 public final Image createImage( String name )
 {
  byte[] data;
  return Image.createImage( data = readEntry( name ), 0, data.length );
 }
	
	/**
	 * The stored entry holds a total PNG size, 13 header bytes, a transparency length and its
	 * bytes when non-zero, then length-prefixed image data blocks up to the entry's end; each
	 * becomes a chunk of length, type, data and CRC.
	 */
	private byte[] buildPng( int index )
	{
		position = entries[index][1];
		int ihdrOffset = 0;
		int cpOffset = 0;
		byte[] png;
		int pos = 0;
		int len;
		// The array is sized from the stored total, so that total must equal the rebuilt length.
		System.arraycopy( PNG_SIGNATURE, 0, png = new byte[readShort( )], 0, 8 );
		pos += 8;
		BinaryUtil.writeInt( png, pos, 13 );
		pos += 4;
		System.arraycopy( CHUNK_IHDR, 0, png, pos, 4 );
		pos += 4;
		System.arraycopy( data, position, png, pos, 13 );
		position += 13;
		pos += 13;
		// The CRC covers the 4 type bytes plus 13 data bytes, hence the start at pos - 17.
		BinaryUtil.writeInt( png, pos, BinaryUtil.crc32( png, pos - 17, 17 ) );
		pos += 4;
		BinaryUtil.writeInt( png, pos, len = getPaletteField( index, (byte)1 ) );
		pos += 4;
		System.arraycopy( CHUNK_PLTE, 0, png, pos, 4 );
		pos += 4;
		// Palette bytes come from the shared paletteData, not from the entry itself.
		System.arraycopy( paletteData, getPaletteField( index, (byte)0 ), png, pos, len );
		pos += len;
		BinaryUtil.writeInt( png, pos, BinaryUtil.crc32( png, pos - len - 4, len + 4 ) );
		pos += 4;
		// A zero length means no CHUNK_TRNS chunk is written.
		if( ( len = readShort( ) ) != 0 )
		{
			BinaryUtil.writeInt( png, pos, len );
			pos += 4;
			System.arraycopy( CHUNK_TRNS, 0, png, pos, 4 );
			pos += 4;
			System.arraycopy( data, position, png, pos, len );
			position += len;
			pos += len;
			BinaryUtil.writeInt( png, pos, BinaryUtil.crc32( png, pos - len - 4, len + 4 ) );
			pos += 4;
		}
		int entryEnd = entries[index][1] + entries[index][2];
		while( position < entryEnd )
		{
			BinaryUtil.writeInt( png, pos, len = readShort( ) );
			pos += 4;
			System.arraycopy( CHUNK_IDAT, 0, png, pos, 4 );
			pos += 4;
			System.arraycopy( data, position, png, pos, len );
			position += len;
			pos += len;
			BinaryUtil.writeInt( png, pos, BinaryUtil.crc32( png, pos - len - 4, len + 4 ) );
			pos += 4;
		}
		System.arraycopy( CHUNK_IEND, 0, png, pos, 12 );
		return png;
	}
	
	private boolean isPng( int i )
	{
		// The match is case-insensitive, so PNG and png both count.
		if( extensionOf( i ) != null && extensionOf( i ).toLowerCase( ).equals( "png" ) )
		{
			return true;
		}
		return false;
	}
	
	private String entryName( int i )
	{
		if( extensionOf( i ) == null )
		{
			return names[i];
		}
		return names[i] + "." + extensionOf( i );
	}
	
	private String extensionOf( int i )
	{
		// 255 marks an entry with no extension, whose full name is just its stored name.
		if( entries[i][3] == 255 )
		{
			return null;
		}
		return extensions[entries[i][3]];
	}
	
	/**
	 * Field 0 gives the chunk's offset in paletteData, 1 its length, anything else -1.
	 */
	private int getPaletteField( int i, byte field )
	{
		int chunk = entries[i][0];
		switch( field )
		{
			case 0:
				return paletteChunks[chunk][0];
			case 1:
				return paletteChunks[chunk][1];
			default:
				return -1;
		}
	}
	
	/**
	 * Big-endian unsigned 16 bits: bytes 0x01 0x02 give 258.
	 */
	private int readShort( )
	{
		int value = ( ( data[position] & 0xFF ) << 8 ) | ( data[position + 1] & 0xFF );
		position += 2;
		return value;
	}
	
	private int readByte( )
	{
		return data[position++] & 0xFF;
	}
}
