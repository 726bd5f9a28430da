/*
 * Scrambles and unscrambles bytes by swapping the high and low four bits of each one, for files,
 * byte arrays and a file read into memory. The swap undoes itself, so the encrypt and decrypt
 * methods run the same loop, and either one restores what the other produced. Failures inside the
 * try blocks are reported as false or null rather than thrown.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import com.alnora.bwg.download.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class XMEnDecrypt {
	
	public static final String TAG = "XMEnDecrypt"; 
	// make new file
	public static boolean XMEncryptFile( String strOldFile,
			String strNewFile) {
		// True only once both streams are closed; any exception is swallowed and leaves false.
		boolean flag = false;
		File oldFile = new File( strOldFile );
		// The source must exist and be a regular file, otherwise nothing is written.
		if ( oldFile.exists()
				&& oldFile.isFile() ) {
			File newFile = new File( strNewFile );
			if ( newFile.exists() ) {
				FileUtil.delFile( strNewFile );
			}
			try {
				FileInputStream finstream = new FileInputStream( oldFile );
				FileOutputStream foutStream = new FileOutputStream( newFile );
				byte[] btBuffer = new byte[4096];

				int iLen;
				while ( true ) {
					// Only the iLen bytes read in this round are swapped and written, so a short
					// last chunk adds no padding.
					if ( ( iLen = finstream.read( btBuffer ) ) == -1 ) {
						break;
					}

					int iIndex;
					byte[] btTmp = new byte[4096];
					for ( iIndex = 0; iIndex < iLen; iIndex++ ) {
						// Since & binds tighter than |, this is (low nibble << 4) | (high nibble
						// >> 4). For example, 0x3A becomes 0xA3, and swapping again gives back
						// 0x3A.
						btTmp[iIndex] = (byte) ( ( ( btBuffer[iIndex] & 0x0F ) << 4 )
								| ( ( btBuffer[iIndex] & 0xF0 ) >> 4 ) & 0x0F );
					}
					foutStream.write( btTmp, 0, iLen );
				}

				finstream.close();
				foutStream.close();
				flag = true;
			} catch ( Exception e ) {
			}
		}
		return flag;
	}

	// make new file
	public static boolean XMDecryptFile( String strOldFile,
			String strNewFile ) {
		boolean flag = false;
		Log.v("SpotActivity","strOldFile = "+strOldFile);
		Log.v("SpotActivity","strNewFile = "+strNewFile);
		
		File oldFile = new File( strOldFile );
		if ( oldFile.exists()
				&& oldFile.isFile() ) {
			Log.v("SpotActivity","strNewFile2 = "+strNewFile);
			File newFile = new File( strNewFile );
			Log.v("SpotActivity","strNewFile3 = "+strNewFile);
			try {
				FileInputStream finstream = new FileInputStream( oldFile );
				// Unlike XMEncryptFile there is no delete first; opening the output stream
				// truncates an existing target.
				FileOutputStream foutStream = new FileOutputStream( newFile );
				byte[] btBuffer = new byte[4096];

				int iLen;
				while ( true ) {
					if ( ( iLen = finstream.read( btBuffer ) ) == -1 ) {
						break;
					}

					int iIndex;
					byte[] btTmp = new byte[4096];
					for ( iIndex = 0; iIndex < iLen; iIndex++ ) {
						btTmp[iIndex] = (byte) ( ( ( btBuffer[iIndex] & 0x0F ) << 4 )
								| ( ( btBuffer[iIndex] & 0xF0 ) >> 4 ) & 0x0F );
					}
					foutStream.write( btTmp, 0, iLen );
				}

				finstream.close();
				foutStream.close();
				flag = true;
			} catch ( Exception e ) {
			}
		}
		return flag;
	}
	

	public static byte[] XMEncryptString( byte[] btOld ) {
		byte[] btBuffer = null;
		// An empty array yields null, not an empty array. A null array throws NullPointerException
		// here, before the try.
		if ( btOld.length <= 0 ) {
			return btBuffer;
		}
		try {
			// The input array is left unchanged; results go into a new array of equal length.
			btBuffer = new byte[btOld.length];
			int iIndex;
			for ( iIndex = 0; iIndex < btOld.length; iIndex++ ) {
				btBuffer[iIndex] = (byte) ( ( ( btOld[iIndex] & 0x0F ) << 4 ) | ( ( btOld[iIndex] & 0xF0 ) >> 4 ) & 0x0F );
			}
			return btBuffer;
		} catch ( Exception e ) {
			return null;
		}
	}

	public static byte[] XMDecryptString( byte[] btOld ) {
		byte[] btBuffer = null;
		if ( btOld.length <= 0 ) {
			return btBuffer;
		}
		try {
			btBuffer = new byte[btOld.length];
			int iIndex;
			for ( iIndex = 0; iIndex < btOld.length; iIndex++ ) {
				btBuffer[iIndex] = (byte) ( ( ( btOld[iIndex] & 0x0F ) << 4 ) | ( ( btOld[iIndex] & 0xF0 ) >> 4 ) & 0x0F );
			}
		} catch ( Exception e ) {
			btBuffer = null;
		}
		return btBuffer;
	}

	// decode the file and return it as a stream
	public static InputStream XMDecrypt( String strOldFile ) {
		// Returns null for a missing file or on any exception.
		File oldFile = new File( strOldFile );
		if ( !oldFile.exists() ) {
			return null;
		}
		try {
			FileInputStream finstream = new FileInputStream( oldFile );
			// The whole file is read into memory, in a buffer sized by available().
			int iFilesize = finstream.available();
			byte[] btBuffer = new byte[iFilesize];
			// The swap runs only when this single read fills the buffer.
			if ( finstream.read( btBuffer, 0, iFilesize ) == iFilesize ) {
				int iIndex;
				for ( iIndex = 0; iIndex < iFilesize; iIndex++ ) {
					byte b = btBuffer[iIndex];
					btBuffer[iIndex] = (byte) ( ( ( b & 0x0F ) << 4 ) | ( ( b & 0xF0 ) >> 4 ) & 0x0F );
				}
			}
			finstream.close();
			return new ByteArrayInputStream(
					btBuffer,0,iFilesize);
		} catch ( Exception e ) {
		}
		return null;
	}
}
