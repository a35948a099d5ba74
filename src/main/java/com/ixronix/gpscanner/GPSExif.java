/*
 * Reads EXIF metadata from JPEG bytes in memory. It walks the JPEG marker segments to the first
 * APPn segment starting with "Exif", then parses the TIFF header and IFD entries with
 * byte-order-aware readers. get_exif_data copies chosen ASCII tags into a caller's array, and
 * get_gps_data fills the gps_* fields or, with remove set, zeroes the GPS entries in the array in
 * place. check_gps_data reports the GPS entry count from a buffer of which only the first length
 * bytes are valid. All EXIF offsets are relative to the TIFF header, passed around as exiftop.
 */
package com.ixronix.gpscanner;

public class GPSExif {

	/**
	 * Byte margin that check_gps_data and gpscheck keep between a read position and the given data
	 * length; scanning stops once a position comes within it.
	 */
	private static final int MEMORY_ALLOWANCE = 16;

	/**
	 * Compared with the byte after 0xFF before any other marker test; a match is skipped by its
	 * length field.
	 */
	private static final byte marker[] = 
		{(byte) 0xd8, (byte) 0xc4, (byte) 0xdb, (byte) 0xfe, (byte) 0xcc, (byte) 0xc8 };

	/**
	 * The position of a tag here is the index in datas where exifdata stores its value, so callers
	 * need an array at least this long.
	 */
	private static final int exiftag[] =
		{			
			0x9003,		// DateTimeOriginal      撮影日時
			0x010e,		// ImageDescription      画像の説明
			0x010f,		// Make                  カメラの製造者
			0x0110,		// Model                 カメラの型名
			0x0131,		// Software              ソフト名
			0x013b,		// Artist                作者名
			0x8298,		// Copyright             著作権
		};

	protected double gps_altitude;

	/**
	 * Each holds the three rationals of its tag as doubles, which in EXIF are degrees, minutes and
	 * seconds; get_gps_data zeroes them and the refs before every parse.
	 */
	protected double gps_latitude[] = new double[3];
	protected double gps_longitude[] = new double[3];

	protected char gps_latitude_ref;
	protected char gps_longitude_ref;


	protected GPSExif( GPSWeb parent ) {

	}

	/**
	 * 
	 * @param img
	 * @param datas
	 * @return
	 */
	boolean get_exif_data( byte img[], String datas[] ) {

		int ii = 0;
		int ch;
		int n;

		// Returns true once the first Exif APPn segment has been parsed. It returns false if the
		// data does not start with 0xFF 0xD8, runs out first, or reaches end-of-image.
		if (img.length >= 2
			&& (img[ii + 0] & 0xFF) == 0xFF
			&& (img[ii + 1] & 0xFF) == 0xD8) {

			ii = 2;

			for (;;) {
				for (;;) {
					if (ii >= img.length) {
						return false;
					}
					ch = img[ii] & 0xFF;
					if (ch == 0xFF) {
						break;
					}
					else {
						ii++;
					}
				}

				if (!inRange(img, ii, 2)) {
					return false;
				}

				boolean marked = false;

				for (int i = 0; i < marker.length; i++) {
					if (marker[i] == img[ii + 1]) {
						ii = segskip(img, ii);
						marked = true;
						break;
					}
				}

				if (marked == false) {

					n = img[ii + 1] & 0xFF;

					if (n >= 0xC0 && n <= 0xCF) {
						ii = segskip(img, ii);
					}
					else if (n >= 0xE0 && n <= 0xEF) {
						int exiftop;
						int p = ii + 4;
						// All IFD and value offsets read later are added to exiftop, the TIFF header
						// 10 bytes past the marker at ii (marker, length, "Exif\0\0").
						exiftop = ii + 2 + 2 + 6;
						ii = segskip(img, ii);

						// OR-ing with 0x20 folds ASCII letters to lower case, so "Exif" and "EXIF"
						// both match; a non-Exif APPn segment is skipped and the scan goes on.
						if (inRange(img, p, 4)
								&& (img[p + 0] | 0x20) == 'e'
								&& (img[p + 1] | 0x20) == 'x'
								&& (img[p + 2] | 0x20) == 'i'
								&& (img[p + 3] | 0x20) == 'f') {

							exifdata(img, exiftop, datas);
							return true;
						}
					}
					else if (n == 0xd9) {		// End Of Image ?
						break;
					}
					else if (n == 0xda) {		// Start Of Scan ?
						ii = segskip(img, ii);
					}
					else if (n == 0xdd) {		// Define Restart Interval ?
						ii = segskip(img, ii);
					}
					else if (n >= 0xd0 && n <= 0xd7) { // Reset M0-M7 ?
						ii += 2;
					}
					else if (n == 0x00 || n == 0xFF) {
						ii += 2;
					}
					else {
						ii += 2;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks IFD0 and then any IFD that a 0x8769 entry points to. p is reset to -1 for each IFD, so
	 * the loop ends unless the IFD just read held such a pointer. Each ASCII (type 2) entry whose
	 * tag is in exiftag becomes a String of count bytes in the platform charset, including any
	 * trailing NUL.
	 */
	void exifdata(byte img[], int exiftop, String datas[]) {

		int n, p, q, endian, sublen, entry, tag, len;

		endian = 0;// M:Big_Endian  I:Little_Endian 
		p = exiftop;// Start of EXIF
		if (!inRange(img, p, 8)) {
			return;
		}
		// Byte order stays little-endian unless the header starts with "MM".
		if ((img[p + 0] & 0xFF) == 'M'
				&& (img[p + 1] & 0xFF) == 'M') {
			endian = 1;
		}
		else if ((img[p + 0] & 0xFF) == 'I'
				&& (img[p + 1] & 0xFF) == 'I') {
			endian = 0;
		}

		// The 32-bit value at header+4 is the IFD0 offset; for example, 8 puts IFD0 right after
		// the 8-byte header.
		p = p + big2ltll(img, p + 4, endian);

		while (p != -1) {
			q = p;

			p = -1;

			if (!inRange(img, q, 2)) {
				break;
			}
			entry = big2ltls(img, q, endian);
			q += 2;

			sublen = 0;

			for (n = 0; n < entry; n++) {// field-loop

				if (!inRange(img, q, 12)) {
					break;
				}
				tag = big2ltls(img, q, endian);

				if (big2ltls(img, q + 2, endian) == 2) {
					len = big2ltll(img, q + 4, endian);
					int index = 0;
					// Values of up to four bytes sit in the entry's own value field at q+8; longer
					// ones are at an offset from the TIFF header. For example, count 6 for
					// "Canon\0" is read from exiftop + offset.
					if (len <= 4) {
						index = q + 8;
					}
					else {
						index = exiftop
								+ big2ltll(img, q + 8, endian);
					}

					// If the value range falls outside img, the loop condition fails at once and
					// nothing is stored.
					for (int i = 0; inRange(img, index, len) && i < exiftag.length; i++) {

						if (tag == exiftag[i]) {
							datas[i] = new String (
									img, index, len );
							break;
						}
					}
				}
				if (tag == 0x8769 ) {
					sublen = big2ltll(img, q + 8, endian);
					p = exiftop + sublen;
				}
				q += 12;
			}
		}

	}

	/**
	 * 
	 * @param img
	 * @param remove
	 * @return
	 */

	boolean get_gps_data(
		byte img[],
		boolean remove
		) {

		int ii = 0;
		int ch;
		int n;

		if (img.length >= 2
			&& (img[ii + 0] & 0xFF) == 0xFF
			&& (img[ii + 1] & 0xFF) == 0xD8) {

			ii = 2;

			// Clearing first means a failed or GPS-less image leaves zeros instead of the previous
			// image's values.
			gps_latitude[2] = gps_latitude[1] = gps_latitude[0] = 0;
			gps_longitude[2] = gps_longitude[1] = gps_longitude[0] = 0;
			gps_altitude = 0;
			gps_latitude_ref = 0;
			gps_longitude_ref = 0;

			for (;;) {
				for (;;) {
					if (ii >= img.length) {
						return false;
					}
					ch = img[ii] & 0xFF;
					if (ch == 0xFF) {
						break;
					}
					else {
						ii++;
					}
				}

				if (!inRange(img, ii, 2)) {
					return false;
				}

				boolean marked = false;

				for (int i = 0; i < marker.length; i++) {
					if (marker[i] == img[ii + 1]) {
						ii = segskip(img, ii);
						marked = true;
						break;
					}
				}

				if( marked == false ) {

					n = img[ii + 1] & 0xFF;

					if (n >= 0xC0 && n <= 0xCF) {
						ii = segskip(img, ii);
					}
					else if (n >= 0xE0 && n <= 0xEF) {
						int exiftop;
						int p = ii + 4;
						exiftop = ii + 2 + 2 + 6;
						ii = segskip(img, ii);

						if (!inRange(img, p, 4)) {
							return false;
						}

						if ((img[p + 0] | 0x20) == 'e'
								&& (img[p + 1] | 0x20) == 'x'
								&& (img[p + 2] | 0x20) == 'i'
								&& (img[p + 3] | 0x20) == 'f') {
							return gpsdata(img, exiftop, remove);
						}
					}
					else if (n == 0xd9) {		// End Of Image ?
						return false;
					}
					else if (n == 0xda) {		// Start Of Scan ?
						ii = segskip(img, ii);
					}
					else if (n == 0xdd) {		// Define Restart Interval ?
						ii = segskip(img, ii);
					}
					else if (n >= 0xd0 && n <= 0xd7) { // Reset M0-M7 ?
						ii += 2;
					}
					else if (n == 0x00 || n == 0xFF) {
						ii += 2;
					}
					else {
						ii += 2;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Finds the 0x8825 entry in IFD0 and follows its value as the GPS IFD offset. Returns true
	 * only if that IFD has at least one entry and every entry passes its range, count and
	 * denominator checks. With remove true, img is changed in place: the pointer's tag, the entry
	 * count, each ASCII entry's first value byte and every rational are zeroed, and no field is
	 * set.
	 */
	boolean gpsdata(
		byte img[],
		int exiftop,
		boolean remove ) {

		boolean return_value;
		int n, p, q, endian, gpsifd, entry, tag, len;

		return_value = false;

		gpsifd = -1;

		p = exiftop;

		if (!inRange(img, p, 8)) {
			return false;
		}

		endian = 0;							// M:Big_Endian  I:Little_Endian 
		if ((img[p + 0] & 0xFF) == 'M'
				&& (img[p + 1] & 0xFF) == 'M') {
			endian = 1;
		}
		else if ((img[p + 0] & 0xFF) == 'I'
				&& (img[p + 1] & 0xFF) == 'I') {
			endian = 0;
		}

		p = p + big2ltll(img, p + 4, endian);

		if (!inRange(img, p, 2)) {
			return false;
		}

		entry = big2ltls(img, p, endian);// first-loop

		p += 2;

		for (n = 0; n < entry; n++) {

			if (!inRange(img, p, 12)) {
				return false;
			}

			tag = big2ltls(img, p, endian);

			if (tag == 0x8825) {
				if (remove == true) {
					img[p + 1] = 0;
					img[p + 0] = 0;
				}
				int index = p + 8;
				int offset = big2ltll(img, index, endian);
				
				gpsifd = exiftop + offset;

				break;
			}
			p += 12;
		}

		if (gpsifd != -1) {
			q = gpsifd;

			if (!inRange(img, gpsifd, 2)) {
				return false;
			}

			// The count is read before it is zeroed, so with remove the loop still visits every
			// entry.
			entry = big2ltls(img, gpsifd, endian);

			if (remove == true) {
				img[gpsifd + 1] = 0;
				img[gpsifd] = 0;
			}
			q += 2;

			if (entry != 0) {
				for (n = 0; n < entry; n++) {// second-loop

					if (!inRange(img, q, 12)) {
						return false;
					}

					tag = big2ltls(img, q, endian);

					if (big2ltls(img, q + 2, endian) == 2) {
						if (remove == true) {
							img[q + 8] = 0;
						}
						else if (tag == 1) {
							// The ref is the first byte of the inline ASCII value, such as 'N' or
							// 'S' for latitude and 'E' or 'W' for longitude.
							gps_latitude_ref = (char) img[q + 8];
						}
						else if (tag == 3) {
							gps_longitude_ref = (char) img[q + 8];
						}

					}
					else if (big2ltls(img, q + 2, endian) == 5) {

						int numerator[] = new int[4];
						int denominator[] = new int[4];

						len = big2ltll(img, q + 4, endian);

						int index = exiftop
									+ big2ltll(img, q + 8, endian);

						// Each rational takes 8 bytes, numerator then denominator, and the arrays
						// hold at most 4. A larger count or a range outside img fails the whole
						// parse.
						if (len < 0 || len > numerator.length
								|| !inRange(img, index, len * 8)) {
							return false;
						}

						for (int i = 0; i < len; i++) {
							if (remove == true) {
								img[index + 7] = 0;
								img[index + 6] = 0;
								img[index + 5] = 0;
								img[index + 4] = 0;
								img[index + 3] = 0;
								img[index + 2] = 0;
								img[index + 1] = 0;
								img[index] = 0;
							}
							else {
								numerator[i] = big2ltll(
										img, index, endian);
								denominator[i] = big2ltll(
										img, index + 4, endian);
								if (denominator[i] == 0) {
									return false;
								}
							}
							index += 8;
						}

						if (remove == false) {
							if (tag == 2) { // Latitude
								// Example: rationals 35/1, 40/1 and 1234/100 give {35.0, 40.0,
								// 12.34}.
								gps_latitude[0] = (numerator[0] / (double) denominator[0]);
								gps_latitude[1] = (numerator[1] / (double) denominator[1]);
								gps_latitude[2] = (numerator[2] / (double) denominator[2]);
							}
							else if (tag == 4) { // Longitude
								gps_longitude[0] = (numerator[0] / (double) denominator[0]);
								gps_longitude[1] = (numerator[1] / (double) denominator[1]);
								gps_longitude[2] = (numerator[2] / (double) denominator[2]);
							}
							else if (tag == 6) { //Altitude
								gps_altitude = (numerator[0] / (double) denominator[0]);
							}
						}
					}
					q += 12;
				}
				return_value = true;
			}
		}
		return return_value;
	}

	/**
	 * Returns 0 if img does not start with 0xFF 0xD8, if end-of-image is reached, or if gpscheck
	 * finds no GPS pointer. Returns -1 if the scan comes within MEMORY_ALLOWANCE of length first,
	 * and otherwise gpscheck's result. A GPS IFD with zero entries also gives 0.
	 */
	protected int check_gps_data(
		byte img[],
		int length ) {

		int endp = -1;
		int n;

		if ((img[0 + 0] & 0xFF) == 0xFF
				&& (img[0 + 1] & 0xFF) == 0xD8) {

			int ii = 2;
			while (true) {

				if( (ii + MEMORY_ALLOWANCE) >= length ) {
					break;
				}

				int ch;

				for (;;) {
					ch = img[ii] & 0xFF;
					if (ch == 0xFF) {
						break;
					}
					else {
						ii++;
						if ((ii + MEMORY_ALLOWANCE) >= length ) {
							return endp;
						}
					}
				}

				boolean marked = false;

				for (int i = 0; i < marker.length; i++) {
					if (marker[i] == img[ii + 1]) {
						ii = segskip(img, ii);
						marked = true;
						break;
					}
				}

				if (marked == false) {

					n = img[ii + 1] & 0xFF;

					if (n >= 0xC0 && n <= 0xCF) {
						ii = segskip(img, ii);
					}
					else if (n >= 0xE0 && n <= 0xEF) {
						int exiftop;
						int p = ii + 4;
						exiftop = ii + 2 + 2 + 6;
						ii = segskip(img, ii);

						if ((img[p + 0] | 0x20) == 'e'
								&& (img[p + 1] | 0x20) == 'x'
								&& (img[p + 2] | 0x20) == 'i'
								&& (img[p + 3] | 0x20) == 'f') {

							endp = gpscheck(img, exiftop, length);

							return endp;
						}
					}
					else if (n == 0xd9) {		// End Of Image ?
						return 0;
					}
					else if (n == 0xda) {		// Start Of Scan ?
						ii = segskip(img, ii);
					}
					else if (n == 0xdd) {		// Define Restart Interval ?
						ii = segskip(img, ii);
					}
					else if (n >= 0xd0 && n <= 0xd7) { // Reset M0-M7 ?
						ii += 2;
					}
					else if (n == 0x00 || n == 0xFF) {
						ii += 2;
					}
					else {
						ii += 2;
					}
				}
			}
		}
		else {
			return 0;
		}
		return endp;
	}

	/**
	 * Runs the same IFD0 search as gpsdata but only counts. It returns -1 when the header or an
	 * entry lies within MEMORY_ALLOWANCE of enddata or the GPS IFD is out of range, 0 when IFD0
	 * has no 0x8825 entry, and otherwise the GPS IFD's entry count.
	 */
	int gpscheck(byte img[], int exiftop, int enddata) {

		int n;

		int p = exiftop;
		int endian = 0;					// M:Big_Endian  I:Little_Endian 

		int return_value = -1;

		if ((p + MEMORY_ALLOWANCE) < enddata) {

			if ((img[p + 0] & 0xFF) == 'M'
					&& (img[p + 1] & 0xFF) == 'M') {
				endian = 1;
			}
			else if ((img[p + 0] & 0xFF) == 'I'
					&& (img[p + 1] & 0xFF) == 'I') {
				endian = 0;
			}

			p += big2ltll(img, p + 4, endian);
			if (!inRange(img, p, 2)) {
				return return_value;
			}
			int entry = big2ltls(img, p, endian);// first-loop

			p += 2;

			for (n = 0; n < entry; n++) {

				if ((p + MEMORY_ALLOWANCE) >= enddata ) {
					return return_value;
				}
				int tag = big2ltls(img, p, endian);
				if (tag == 0x8825) {
					int offset = big2ltll(img, p + 8, endian);
					int gpsifd = exiftop + offset;
					if (inRange(img, gpsifd, 2) && (gpsifd + MEMORY_ALLOWANCE) < enddata) {
						entry = big2ltls(img, gpsifd, endian);
						return_value = entry;
					}
					return return_value;

				}
				p += 12;
			}

			// no GPS IFD found
			return 0;
		}

		return return_value;
	}

	private static boolean inRange(byte img[], int offset, int size) {

		// Comparing against img.length - size avoids overflowing offset + size; a size of zero
		// passes at any offset up to img.length.
		return offset >= 0 && size >= 0 && offset <= img.length - size;
	}

	/**
	 * Returns the next marker's offset: ii + 2 plus the big-endian 16-bit length, which counts its
	 * own two bytes. Example: at ii = 20 with length bytes 0x00 0x10, the result is 20 + 2 + 16 =
	 * 38. With fewer than four bytes left it returns img.length, which ends the bounded scans.
	 */
	int segskip(byte img[], int ii) {

		int n;

		if (!inRange(img, ii, 4)) {
			return img.length;
		}

		n = ((img[ii + 2] << 8) & 0xFF00) | (img[ii + 3] & 0xFF);
		n += ii + 2;

		return n;
	}

	/**
	 * Reads an unsigned 16-bit value at p, big-endian when bigend is 1. Example: bytes 0x01 0x02
	 * give 258 big-endian and 513 little-endian.
	 */
	int big2ltls( byte data[], int p, int bigend ) {

		int rval = 0;

		if (bigend == 1) {
			rval = ( (data[p] << 8) & 0xFF00) | (data[p + 1] & 0xFF);
		}
		else {
			rval = ( (data[p + 1] << 8) & 0xFF00) | (data[p] & 0xFF);
		}

		return rval;
	}

	/**
	 * Reads 32 bits in the same way; a set top bit gives a negative int.
	 */
	int big2ltll(byte data[], int p, int bigend ) {

		int rval = 0;

		if (bigend == 1) {
			rval = ( ( data[p] << 24 ) & 0xFF000000)
						| ( ( data[p + 1] << 16 ) & 0x00FF0000)
						| ( ( data[p + 2] << 8 ) & 0x0000FF00)
						| ( data[p + 3] & 0x000000FF );
		}
		else {
			rval = ( ( data[p + 3] << 24 ) & 0xFF000000)
						| ( ( data[p + 2] << 16 ) & 0x00FF0000)
						| ( ( data[p + 1] << 8 ) & 0x0000FF00)
						| ( data[p] & 0x000000FF);
		}

		return rval;
	}


}
