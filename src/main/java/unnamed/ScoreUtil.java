/*
 * Turns PDF score pages into bitmaps and runs staff detection on them, exports annotated copies of
 * a PDF, checks licence codes tied to this device, finds bar lines, repeat signs and bracket lines
 * in a binarized page, and builds the grid of action cards in the settings panel. It also wraps
 * preferences, JSON writing and reading, and file-size helpers. Every use of a PdfRenderer holds
 * PdfPageRenderer.lock. The device key, the licence code and the app-signature result are computed
 * once, under the class lock, and kept in static fields. The optional feature fields decide which
 * cards the panel shows, and onPrefChanged runs after each preference write.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaDrm;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class ScoreUtil {
	/**
	 * Filled by the first getDeviceKey call and returned from then on. Callers get this same
	 * array, so changing its contents would change every later licence code.
	 */
	public static byte[] deviceKeyCache;
	/**
	 * Licence code derived from the device key; getLicenseExpiry computes it once under the class
	 * lock.
	 */
	public static String licenseCode;
	/**
	 * Null until checkAppSignature has run. After that it holds the result, and a failed check
	 * stays cached as false.
	 */
	public static Boolean signatureValid;
	public static boolean ready;
	/**
	 * Run after every saveBoolPref and saveIntPref. May be null, in which case nothing runs.
	 */
	public static ScoreActivityTask onPrefChanged;
	/**
	 * When null, buildSettingsPanel leaves out the matching card: the member card for membership,
	 * the contact card for support.
	 */
	public static ScoreMenuHandler membership;
	public static ScoreMenuHandler support;
	/**
	 * Only when this is non-null does the member card ask ShopLicense for its status text;
	 * otherwise that subtitle is empty.
	 */
	public static ActionItem memberCard;
	/**
	 * Each of these four, when null, removes one card from the settings panel (piano, transposer,
	 * annotation, share).
	 */
	public static ActionItem pianoTool;
	public static ActionItem transposer;
	public static ActionItem annotator;
	public static ActionItem shareTool;
	public static ModelHolder scoreSaver;
	public static ModelHolder scoreLoader;
	/**
	 * When non-null, the panel adds a version-switch card that counts the selected song's versions
	 * through it.
	 */
	public static VersionPreviewPanel versionRepo;

	/**
	 * Adds one list of detected staff boxes per PDF page to layout.pages, then calls
	 * prepare(splitIndex). A page that cannot be rendered still adds an empty list, so list index
	 * equals page index. Returns null as soon as the importer's slot no longer matches the
	 * target's loadToken, which cancels a stale import.
	 */
	public static PageLayout recognizePdfPages(NamedValue source, int splitIndex, LiveSetImporter importer) {
		PageLayout layout=new PageLayout();
		layout.split=true;
		SongListParser parser=new SongListParser(0);
		// The loop runs over the page count read from the file. The renderer is reopened for each
		// page and the index is checked again against it.
		int pageCount=PdfPageRenderer.getPageCount((File)source.name);
		for(int pageIndex=0; pageIndex<pageCount; pageIndex++) {
			if(importer!=null) {
				BarCache target=(BarCache)importer.target;
				// Checked before each page, so a cancelled import stops after at most one more
				// page of work.
				if(importer.slot!=target.loadToken) return null;
			}
			// items is layout.pages itself, so each add below fills the result directly.
			List items=layout.pages;
			ScaledImage image=null;
			// Pages are rendered only when the source's kind equals its value's loadToken.
			// Otherwise image stays null and the page gets an empty list.
			if(source.kind==((BarCache)source.value).loadToken) {
				File file=(File)source.name;
				Bitmap bitmap=null;
				try {
					// PdfRenderer allows only one open page at a time. The lock is held from
					// opening the renderer until the page is closed.
					synchronized(PdfPageRenderer.lock) {
						PdfRenderer renderer=PdfPageRenderer.openRenderer(file);
						if(pageIndex>=0 && pageIndex<renderer.getPageCount()) {
							PdfRenderer.Page page=renderer.openPage(pageIndex);
							try {
								// fixed render width, height capped at three times the width
								int pageHeight=Math.max(1, Math.round(2064f*page.getHeight()/Math.max(1, page.getWidth())));
								if(pageHeight>6192) pageHeight=6192;
								bitmap=Bitmap.createBitmap(2064, pageHeight, Bitmap.Config.ARGB_8888);
								// Without the white fill, areas the page leaves unpainted would
								// stay fully transparent pixels in the ARGB buffer.
								bitmap.eraseColor(0xffffffff);
								page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
							} finally {
								page.close();
							}
						}
					}
					if(bitmap!=null) {
						// The pixels are copied out so the bitmap can be recycled before detection
						// runs. For 2064×2921 that is about 24 MB of int data, versus holding the
						// bitmap as well.
						int[] pixels=new int[bitmap.getWidth()*bitmap.getHeight()];
						bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
						int width=bitmap.getWidth();
						int height=bitmap.getHeight();
						bitmap.recycle();
						bitmap=null;
						image=ScaledImage.fromArgb(pixels, width, height);
					}
				} catch(Throwable e) {
					if(bitmap!=null) bitmap.recycle();
				}
			}
			List staves=null;
			if(image!=null) {
				try {
					// A RuntimeException from detection gives an empty list for that page only;
					// other throwables propagate.
					staves=StaffDetector.detectBoxes(image, parser, true);
				} catch(RuntimeException ignored) {
					staves=new ArrayList();
				}
			} else staves=new ArrayList();
			items.add(staves);
		}
		// A final check after the last page, so a layout for an import that is no longer current
		// is never prepared.
		if(importer!=null) {
			BarCache target=(BarCache)importer.target;
			if(importer.slot!=target.loadToken) return null;
		}
		layout.prepare(splitIndex);
		return layout;
	}

	/**
	 * For each entry of items, re-renders the page with the same index from source at high
	 * resolution and draws that entry's annotations onto it. The bitmap is then placed on a new
	 * page with the original point size. openPage throws if items has more entries than the source
	 * has pages. Returns whether the written file is non-empty. The output document is closed even
	 * on failure, and IOException propagates.
	 */
	public static boolean exportPdf(File source, ArrayList items, File target) throws java.io.IOException {
		android.graphics.pdf.PdfDocument out=new android.graphics.pdf.PdfDocument();
		Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
		try {
			for(int pageIndex=0; pageIndex<items.size(); pageIndex++) {
				Bitmap bitmap;
				float pageWidth;
				float pageHeight;
				synchronized(PdfPageRenderer.lock) {
					android.graphics.pdf.PdfRenderer renderer=PdfPageRenderer.openRenderer(source);
					android.graphics.pdf.PdfRenderer.Page page=renderer.openPage(pageIndex);
					try {
						pageWidth=page.getWidth();
						pageHeight=page.getHeight();
						// The scale is at most 3, and the longest side is capped at about 3000
						// pixels. Example: 595×842 gives min(3, 3.56) = 3, so 1785×2526. A
						// 2000×1000 page gives 1.5, so 3000×1500.
						float scale=Math.min(3f, 3000f/Math.max(pageWidth, pageHeight));
						bitmap=Bitmap.createBitmap(Math.max(1, Math.round(pageWidth*scale)), Math.max(1, Math.round(pageHeight*scale)), Bitmap.Config.ARGB_8888);
						bitmap.eraseColor(0xffffffff);
						page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
					} finally {
						page.close();
					}
				}
				ListPair list=(ListPair)items.get(pageIndex);
				// Drawing is skipped for pages with no annotations. The scale passed is the bitmap
				// width divided by 1000, for example 1.785 for a 1785-pixel-wide bitmap.
				if(!list.isEmpty()) AnnotationController.drawAnnotations(new Canvas(bitmap), list, null, 0f, 0f, bitmap.getWidth()/1000f, new android.graphics.RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
				// The page keeps the source's size in points, and page numbers start at 1.
				android.graphics.pdf.PdfDocument.PageInfo info=new android.graphics.pdf.PdfDocument.PageInfo.Builder(Math.max(1, Math.round(pageWidth)), Math.max(1, Math.round(pageHeight)), pageIndex+1).create();
				android.graphics.pdf.PdfDocument.Page page=out.startPage(info);
				// The larger bitmap is drawn scaled down into the page rectangle.
				// FILTER_BITMAP_FLAG smooths the downscale.
				page.getCanvas().drawBitmap(bitmap, null, new android.graphics.RectF(0, 0, Math.round(pageWidth), Math.round(pageHeight)), paint);
				out.finishPage(page);
				// Each page bitmap is freed after its page is finished, so only one is held at a
				// time.
				bitmap.recycle();
			}
			File parent=target.getParentFile();
			// The result of mkdirs is not checked. If the folder is still missing, the
			// FileOutputStream constructor throws.
			if(parent!=null) parent.mkdirs();
			java.io.FileOutputStream stream=new java.io.FileOutputStream(target);
			try {
				out.writeTo(stream);
			} finally {
				stream.close();
			}
			return target.length()>0;
		} finally {
			out.close();
		}
	}

	/**
	 * Checks an ECDSA signature, given as a raw 64-byte r‖s value in URL-safe Base64, over the
	 * UTF-8 bytes of data, using the embedded public key. Any exception, including a null
	 * argument, gives false.
	 */
	public static boolean verifySignature(String data, String signature) {
		try {
			// Unpadded URL-safe Base64 of 64 bytes is exactly 86 characters (86*6 = 516 bits, 4 of
			// them spare). Anything else is rejected before decoding.
			if(!signature.matches("[A-Za-z0-9_\\-]{86}")) return false;
			byte[] signatureBytes=Base64.getUrlDecoder().decode(signature);
			// toDerSignature reads exactly bytes 0 to 63, so this length is its precondition.
			if(signatureBytes.length!=64) return false;
			// The key is an X.509 SubjectPublicKeyInfo written in standard Base64, unlike the
			// URL-safe signature.
			PublicKey key=KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkIXtYtZJK0u2qvX1zv1f2TA3mgkV0oxUJql4MdP5xNo7yo7Y7jqyfMo01hrSri/VVZoFsBNLZ6LYh9cshUnrig==")));
			Signature verifier=Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			// Java's SHA256withECDSA verifier expects a DER-encoded signature, so the raw pair is
			// converted first.
			return verifier.verify(toDerSignature(signatureBytes));
		} catch(Throwable e) {
			return false;
		}
	}

	/**
	 * Wraps the two halves as DER SEQUENCE { INTEGER r, INTEGER s }. Each INTEGER is at most 33
	 * bytes, so the content is at most 4+33+33 = 70 bytes and single-byte short-form lengths
	 * always fit. Example: r of 33 bytes and s of 31 give a length byte of 68.
	 */
	public static byte[] toDerSignature(byte[] raw) {
		byte[] r=toDerInteger(0, raw);
		byte[] s=toDerInteger(32, raw);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.write(0x30);
		out.write(4+r.length+s.length);
		out.write(0x02);
		out.write(r.length);
		out.write(r, 0, r.length);
		out.write(0x02);
		out.write(s.length);
		out.write(s, 0, s.length);
		return out.toByteArray();
	}

	/**
	 * Encodes the 32-byte big-endian half starting at offset as DER INTEGER content. Leading zero
	 * bytes are stripped, but the loop stops at offset+31 so at least one byte stays. A 0x00 is
	 * prepended when the top bit is set, so the value reads as positive. Example: 00 00 9F …
	 * strips two bytes, copies 30 and pads one, 31 bytes in all.
	 */
	public static byte[] toDerInteger(int offset, byte[] raw) {
		int start=offset;
		while(start<offset+31 && raw[start]==0) start++;
		boolean pad=(raw[start]&0x80)!=0;
		byte[] value=new byte[(offset+32-start)+(pad?1:0)];
		System.arraycopy(raw, start, value, pad?1:0, offset+32-start);
		return value;
	}

	/**
	 * Keeps only ASCII letters, digits, '.', '_' and '-'. For a typed licence code this drops
	 * spaces and line breaks, so " 123456789.abc " becomes "123456789.abc".
	 */
	public static String sanitizeFileName(String value) {
		return value==null?"":value.replaceAll("[^A-Za-z0-9._\\-]", "");
	}

	/**
	 * Counts the columns from left to right, both inclusive, whose countBlack over the segment's
	 * top and bottom reaches minCount.
	 */
	public static int countDarkColumns(BinaryBitmap image, Segment candidate, double minCount) {
		int count=0;
		for(int column=candidate.left; column<=candidate.right; column++) if(image.countBlack(column, candidate.top, candidate.bottom)>=minCount) count++;
		return count;
	}

	/**
	 * Takes the summed covariance of xs and ys over varianceX as a least-squares slope; varianceX
	 * is the sum of squared deviations from the caller. The tilt is then subtracted from each y,
	 * and the results are rounded and sorted. Example: xs {100,300}, meanX 200, varianceX 20000,
	 * ys {50,56} give slope 0.03. If that slope is kept, both values become 53.
	 */
	public static int[] fitAlignedPositions(double[] xs, double[] ys, double meanX, double varianceX, int minY, int height) {
		double meanY=0;
		for(double value:ys) meanY+=value;
		meanY/=ys.length;
		double slope=0;
		if(varianceX>0) {
			for(int index=0; index<ys.length; index++) slope+=(xs[index]-meanX)*(ys[index]-meanY);
			slope/=varianceX;
			// The slope is kept only when it is at most 0.03 and minY lies below 92% of height. In
			// every other case the raw values are only rounded.
			if(!(Math.abs(slope)<=0.03 && minY>height*0.92)) slope=0;
		}
		int[] fitted=new int[ys.length];
		for(int index=0; index<ys.length; index++) fitted[index]=(int)roundToLong(ys[index]-(xs[index]-meanX)*slope);
		// Sorted so that callers can read percentiles by index.
		Arrays.sort(fitted);
		return fitted;
	}

	/**
	 * Prefers the MediaDrm "deviceUniqueId" property of the scheme with this UUID. If that throws
	 * or is empty, it falls back to the ANDROID_ID bytes, or to "x" when that is null.
	 * Synchronized, and the first result is kept for the life of the process.
	 */
	public static synchronized byte[] getDeviceKey(Context context) {
		if(deviceKeyCache!=null) return deviceKeyCache;
		byte[] id=null;
		try {
			MediaDrm drm=new MediaDrm(new UUID(-1301668207276963122L, -6645017420763422227L));
			id=drm.getPropertyByteArray("deviceUniqueId");
			drm.release();
		} catch(Throwable ignored) {}
		if(id==null || id.length==0) {
			String androidId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
			id=(androidId!=null?androidId:"x").getBytes();
		}
		return deviceKeyCache=id;
	}

	/**
	 * Hashes a fixed ASCII seed followed by the key with SHA-256 and keeps the first 10 bytes.
	 * These are written 5 bits per symbol in a 32-symbol alphabet without I, O, 0 or 1. The 80
	 * bits give exactly 16 symbols, formatted as four hyphenated groups of four. The same key
	 * always gives the same code.
	 */
	public static String makeLicenseCode(byte[] key) {
		byte[] seed="yueshou-v1".getBytes();
		byte[] input=new byte[seed.length+key.length];
		System.arraycopy(seed, 0, input, 0, seed.length);
		System.arraycopy(key, 0, input, seed.length, key.length);
		byte[] hash;
		try {
			hash=MessageDigest.getInstance("SHA-256").digest(input);
		} catch(Exception ignored) {
			hash=new byte[32];
		}
		String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder value=new StringBuilder();
		int bits=0;
		int bucket=0;
		for(int index=0; index<10; index++) {
			// bucket keeps shifting left and drops bits past 32. Only the low 12 bits are ever
			// read, so this does not change the symbols. Example: a first byte 0xFF emits symbol
			// 31 ('9') and leaves 3 bits pending.
			bucket=(bucket<<8)|(hash[index]&255);
			bits+=8;
			while(bits>=5) {
				bits-=5;
				value.append(alphabet.charAt((bucket>>bits)&31));
			}
		}
		// 80 bits divide evenly by 5, so with 10 input bytes bits is 0 here and nothing is
		// appended.
		if(bits>0) value.append(alphabet.charAt((bucket<<(5-bits))&31));
		String text=value.toString();
		// substring(12, 16) needs at least 16 symbols, which the 10 hashed bytes always give.
		return text.substring(0, 4)+"-"+text.substring(4, 8)+"-"+text.substring(8, 12)+"-"+text.substring(12, 16);
	}

	/**
	 * True only if the SHA-256 of one of the app's signing certificates, as hex, matches the
	 * embedded fingerprint. Any exception leaves false, and that false is cached like a success,
	 * so the check never reruns in this process.
	 */
	public static synchronized boolean checkAppSignature(Context context) {
		if(signatureValid!=null) return signatureValid.booleanValue();
		boolean valid=false;
		try {
			android.content.pm.PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
			android.content.pm.Signature[] signatures=info.signatures;
			for(android.content.pm.Signature signature:signatures) {
				byte[] hash;
				try {
					hash=MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
				} catch(Exception ignored) {
					hash=new byte[32];
				}
				// toHex writes lowercase digits; the case-insensitive compare accepts either case
				// in the constant.
				if(toHex(hash).equalsIgnoreCase("d928a7110aeca74955ee79e72cd845a619f7bd7d27c034eb63df226b8a5233e9")) {
					valid=true;
					break;
				}
			}
		} catch(Throwable ignored) {}
		signatureValid=valid;
		return valid;
	}

	// Expiry time of a licence code in milliseconds, Long.MAX_VALUE for a permanent one, 0 if it is not valid for this device.
	public static long getLicenseExpiry(Context context, String code) {
		// A null or empty code, or a failed app-signature check, skips everything and returns 0.
		if(code!=null && !code.isEmpty() && checkAppSignature(context)) {
			String deviceCode;
			// getDeviceKey is also a static synchronized method, so it takes the same class lock
			// again on this thread, which Java allows.
			synchronized(ScoreUtil.class) {
				if(licenseCode==null) licenseCode=makeLicenseCode(getDeviceKey(context));
				deviceCode=licenseCode;
			}
			// Stripping is done before splitting on '.'. A code made only of other characters
			// becomes empty and yields 0.
			String cleaned=sanitizeFileName(code);
			if(!cleaned.isEmpty() && deviceCode!=null && !deviceCode.isEmpty()) {
				int dot=cleaned.indexOf('.');
				if(dot<0) {
					// A code with no dot is permanent: it must be a signature over "YS1|" plus
					// this device's code.
					if(verifySignature("YS1|".concat(deviceCode), cleaned)) return Long.MAX_VALUE;
				} else {
					String prefix=cleaned.substring(0, dot);
					// A timed code is 9 to 11 digits of seconds, a dot, then a signature over
					// "YS2|device|seconds". Example: "123456789.<sig>" returns 123456789000.
					// parseLong drops leading zeros, so "0123456789" is verified against
					// "|123456789".
					if(prefix.matches("\\d{9,11}")) {
						long seconds=Long.parseLong(prefix);
						String data="YS2|"+deviceCode+"|"+seconds;
						if(verifySignature(data, cleaned.substring(dot+1))) return 1000L*seconds;
					}
				}
			}
		}
		return 0L;
	}

	/**
	 * Writes two lowercase hex digits per byte. The masks undo sign extension, so byte -1 gives
	 * "ff".
	 */
	public static String toHex(byte[] data) {
		StringBuilder result=new StringBuilder();
		for(byte value:data) {
			result.append(Character.forDigit((value>>4)&15, 16));
			result.append(Character.forDigit(value&15, 16));
		}
		return result.toString();
	}

	/**
	 * Looks for two roughly round dots stacked vertically in a window of the binary image. First
	 * it keeps only pixels whose 3×3 grid of probes at distance size are all dark, an erosion that
	 * leaves solid areas about 2*size wide. Then it flood-fills blobs, filters them by edge
	 * contact, size, shape and fill, and tests every pair. Returns on the first pair that passes.
	 */
	public static boolean findSymbolPairs(BinaryBitmap image, double scale, int left, int right, int top, int bottom, boolean upperHalf, int size) {
		int x0=Math.max(0, left);
		int x1=Math.min(image.width, right);
		int width=x1-x0;
		// Only x is clipped to the image. Rows outside the image are skipped by the border test
		// below, and a window of 2 or fewer columns, or with no rows, returns false.
		if(width<=2 || bottom<=top) return false;
		int height=bottom-top;
		boolean[] mask=new boolean[width*height];
		for(int y=0; y<height; y++) for(int x=0; x<width; x++) {
			int absoluteX=x0+x;
			int absoluteY=top+y;
			// Pixels within size of any image edge are skipped. This also keeps every probe below
			// inside the mask array.
			if(absoluteX-size<0 || absoluteX+size>=image.width || absoluteY-size<0 || absoluteY+size>=image.height) continue;
			if(!image.mask[absoluteY*image.width+absoluteX]) continue;
			boolean dot=true;
			// Example: with size 2 the probes sit at offsets -2, 0 and +2 on both axes, nine
			// pixels that all must be dark.
			for(int dy=-size; dy<=size && dot; dy+=size) for(int dx=-size; dx<=size; dx+=size) if(!image.mask[(absoluteY+dy)*image.width+absoluteX+dx]) {
				dot=false;
				break;
			}
			mask[y*width+x]=dot;
		}
		boolean[] seen=new boolean[mask.length];
		ArrayList blobs=new ArrayList();
		// Each pixel is pushed at most once because seen is set on push, so mask.length slots are
		// enough.
		int[] queue=new int[mask.length+8];
		int minDiameter=scaleValue(2, scale);
		int maxDiameter=scaleValue(22, scale);
		for(int y=0; y<height; y++) for(int x=0; x<width; x++) {
			int start=y*width+x;
			if(seen[start] || !mask[start]) continue;
			int queueStart=0;
			int queueEnd=0;
			queue[queueEnd++]=start;
			seen[start]=true;
			int area=0;
			int blobLeft=x;
			int blobRight=x;
			int blobTop=y;
			int blobBottom=y;
			while(queueStart<queueEnd) {
				// Pops from the end, so the fill runs as a stack. Only area and bounds are
				// collected, so visiting order does not matter.
				int current=queue[--queueEnd];
				int px=current%width;
				int py=current/width;
				area++;
				blobLeft=Math.min(blobLeft, px);
				blobRight=Math.max(blobRight, px);
				blobTop=Math.min(blobTop, py);
				blobBottom=Math.max(blobBottom, py);
				for(int direction=0; direction<4; direction++) {
					int nx=px+(direction==0?1:direction==1?-1:0);
					int ny=py+(direction==2?1:direction==3?-1:0);
					if(nx<0 || nx>=width || ny<0 || ny>=height) continue;
					int next=ny*width+nx;
					if(!seen[next] && mask[next]) {
						seen[next]=true;
						queue[queueEnd++]=next;
					}
				}
				// After 2000 pixels the stack is emptied and the fill stops. Unvisited pixels of
				// that blob stay unseen and can start new blobs later in the scan.
				if(area>2000) {
					queueEnd=0;
					queueStart=0;
				}
			}
			int blobWidth=blobRight-blobLeft+1;
			int blobHeight=blobBottom-blobTop+1;
			// Blobs touching the window edge on the side given by upperHalf are dropped. In
			// detectMeasures, true is passed for windows right of a bar, false for windows left of
			// it.
			if(upperHalf ? blobRight>=width-1 : blobLeft<=0) continue;
			if(blobTop<=0 || blobBottom>=height-1) continue;
			// The diameter limits scale with the page. At scale 2.064 they are 4 to 45 pixels.
			if(blobWidth<minDiameter || blobHeight<minDiameter || blobWidth>maxDiameter || blobHeight>maxDiameter) continue;
			double ratio=blobWidth/(double)blobHeight;
			if(ratio<=0.45 || ratio>=2.2) continue;
			// At least half of the bounding box must be filled, which rejects thin diagonal or
			// hollow shapes.
			if(area/(double)(blobWidth*blobHeight)<0.5) continue;
			// Each blob is stored as {centre x, centre y, larger side}.
			blobs.add(new double[] {(blobLeft+blobRight)/2.0, (blobTop+blobBottom)/2.0, Math.max(blobWidth, blobHeight)});
		}
		// A pair needs both centres between 10% and 75% of the window height, centres within 10
		// scaled pixels horizontally, a vertical gap of at least 1.5 diameters and at most 60% of
		// the height, and the smaller blob at least 45% of the larger. Example: height 100, dots
		// of 8 at y 35 and 65 give a gap of 30, which passes.
		for(int first=0; first<blobs.size(); first++) for(int second=first+1; second<blobs.size(); second++) {
			double[] one=(double[])blobs.get(first);
			double[] two=(double[])blobs.get(second);
			double dy=Math.abs(one[1]-two[1]);
			double diameter=Math.max(one[2], two[2]);
			double topLimit=height*0.1;
			double bottomLimit=height*0.75;
			if(one[1]<topLimit || one[1]>bottomLimit || two[1]<topLimit || two[1]>bottomLimit) continue;
			if(Math.abs(one[0]-two[0])>scaleValue(10, scale)) continue;
			if(dy<diameter*1.5 || dy>height*0.6) continue;
			if(Math.min(one[2], two[2])<diameter*0.45) continue;
			return true;
		}
		return false;
	}

	/**
	 * True if the pixel or the one directly above or below it is dark, so a line that wobbles by a
	 * row still counts. It does no bounds check, so callers must keep y between 1 and height-2.
	 */
	public static boolean hasNeighborPixel(boolean[] mask, int width, int x, int y) {
		return mask[y*width+x] || mask[(y-1)*width+x] || mask[(y+1)*width+x];
	}

	public static boolean hasLinePair(BinaryBitmap image, double scale, int left, int right, int top, int bottom, boolean upperHalf) {
		// Tries erosion sizes of 2 and 3 scaled pixels, so both smaller and larger dots can pass
		// the solid-area test.
		return findSymbolPairs(image, scale, left, right, top, bottom, upperHalf, scaleValue(2, scale)) || findSymbolPairs(image, scale, left, right, top, bottom, upperHalf, scaleValue(3, scale));
	}

	/**
	 * Checks a band of columns for exactly two small marks. Rows with any dark pixel form runs,
	 * ignoring the outer tenth at top and bottom. There must be exactly two runs, each short and
	 * touching at most 6 scaled columns. Their centres must sit either side of the middle, close
	 * to mirrored. Example: height 100 with runs 35–41 and 59–65 gives centres 0.38 and 0.62, sum
	 * 1.00 and distance 0.24, so true.
	 */
	public static boolean detectBarlinePair(BinaryBitmap image, double scale, int xStart, int xEnd, int yStart, int yEnd) {
		// Only the x range is validated. yStart and yEnd must already lie inside the image.
		if(xStart<0 || xEnd>image.width || xEnd<=xStart) return false;
		int height=yEnd-yStart;
		boolean[] rows=new boolean[height];
		int inset=height/10;
		for(int y=yStart+inset; y<yEnd-inset; y++) for(int x=xStart; x<xEnd; x++) if(image.mask[y*image.width+x]) {
			rows[y-yStart]=true;
			break;
		}
		ArrayList runs=new ArrayList();
		for(int y=0; y<height; ) if(rows[y]) {
			int runStart=y;
			while(y<height && rows[y]) y++;
			runs.add(new int[] {runStart, y});
		} else y++;
		if(runs.size()!=2) return false;
		int thickness=scaleValue(3, scale);
		int columnLimit=scaleValue(6, scale);
		for(int[] run:(ArrayList<int[]>)runs) {
			int runStart=run[0];
			int runEnd=run[1];
			// A run taller than the larger of 3 scaled pixels and 30% of the band is not a dot.
			if(runEnd-runStart>Math.max(thickness, height*0.3)) return false;
			int dark=0;
			for(int x=xStart; x<xEnd; x++) {
				boolean found=false;
				for(int y=yStart+runStart; y<yStart+runEnd; y++) if(image.mask[y*image.width+x]) {
					found=true;
					break;
				}
				if(found) dark++;
			}
			// A run that darkens more than 6 scaled columns is too wide and rejects the whole
			// band.
			if(dark>columnLimit) return false;
		}
		double firstCenter=((int[])runs.get(0))[0]+((int[])runs.get(0))[1];
		firstCenter/=2.0;
		firstCenter/=height;
		double secondCenter=((int[])runs.get(1))[0]+((int[])runs.get(1))[1];
		secondCenter/=2.0;
		secondCenter/=height;
		return firstCenter>0.15 && firstCenter<0.5 && secondCenter>0.5 && secondCenter<0.9 && Math.abs(firstCenter+secondCenter-1)<0.12 && secondCenter-firstCenter>0.15 && secondCenter-firstCenter<0.55;
	}

	// Finds the bar lines of a binarized page and returns the measures between them, in page-relative coordinates.
	public static ArrayList detectMeasures(BinaryBitmap image) {
		int height=image.height;
		int width=image.width;
		double widthD=width;
		// Every pixel constant below is tuned for a page 1000 pixels wide and scaled to the real
		// width. Example: at width 2064, scale is 2.064, px25 is 52 and px80 is 165.
		double scale=widthD/1000.0;
		int px1=scaleValue(1, scale);
		int px2=scaleValue(2, scale);
		int px3=scaleValue(3, scale);
		int px4=scaleValue(4, scale);
		int px5=scaleValue(5, scale);
		int px6=scaleValue(6, scale);
		int px7=scaleValue(7, scale);
		int px8=scaleValue(8, scale);
		int px10=scaleValue(10, scale);
		int px14=scaleValue(14, scale);
		int px16=scaleValue(16, scale);
		int px20=scaleValue(20, scale);
		int px25=scaleValue(25, scale);
		int px30=scaleValue(30, scale);
		int px36=scaleValue(36, scale);
		int px40=scaleValue(40, scale);
		int px45=scaleValue(45, scale);
		int px55=scaleValue(55, scale);
		int px60=scaleValue(60, scale);
		int px70=scaleValue(70, scale);
		int px80=scaleValue(80, scale);
		double heightD=height;
		// Vertical runs count only between 1.6% and 25% of the page height. At 2921 rows that is
		// 46 to 730 pixels.
		int minRun=(int)(heightD*0.016);
		int maxRun=(int)(heightD*0.25);
		boolean[] mask=image.mask;
		// vertical runs of dark pixels, column by column
		ArrayList runs=new ArrayList();
		for(int x=0; x<width; x++) {
			int y=0;
			while(y<height) {
				if(mask[y*width+x]) {
					int end=y;
					while(end<height && mask[end*width+x]) end++;
					int length=end-y;
					// end is exclusive, so each Segment's bottom is one past its last dark row.
					if(length>=minRun && length<=maxRun) runs.add(new Segment(x, x, y, end));
					y=end;
				} else y++;
			}
		}
		// join runs of neighbouring columns that overlap vertically
		ArrayList segments=new ArrayList();
		for(Segment run:(ArrayList<Segment>)runs) {
			boolean merged=false;
			// Runs arrive in column order, and only the eight most recently added segments are
			// compared. A run joins one whose right edge is at most px1 to its left and whose
			// vertical overlap exceeds 60% of the shorter height.
			for(int index=segments.size()-1; index>=0 && index>=Math.max(0, segments.size()-8); index--) {
				Segment segment=(Segment)segments.get(index);
				if(run.left-segment.right<=px1 && Math.min(run.bottom, segment.bottom)-Math.max(run.top, segment.top)>(int)(Math.min(run.height(), segment.height())*0.6)) {
					int top=Math.min(segment.top, run.top);
					int bottom=Math.max(segment.bottom, run.bottom);
					// Runs are one column wide, so setting right to run.left moves the segment's
					// right edge onto the new column.
					segment.right=run.left;
					segment.top=top;
					segment.bottom=bottom;
					merged=true;
					break;
				}
			}
			if(!merged) segments.add(run);
		}
		ArrayList bars=new ArrayList();
		for(Segment segment:(ArrayList<Segment>)segments) {
			double emptyLimit=0.8;
			Segment bar=new Segment(segment.left, segment.right, segment.top, segment.bottom);
			int barWidth=bar.right-bar.left;
			int barHeight=bar.height();
			boolean tall=barHeight>=minRun*3;
			// Thin bars are kept when the columns px3 beyond both sides together are dark over
			// less than 80% of the bar height, or less than 50% for short bars. Example: counts 30
			// and 40 on a height of 100 give 0.7, kept only if tall.
			if(barWidth<=px5) {
				int leftCount=image.countBlack(bar.left-px3, bar.top, bar.bottom);
				double besides=(double)(image.countBlack(bar.right+px3, bar.top, bar.bottom)+leftCount)/barHeight;
				if(!tall) emptyLimit=0.5;
				if(besides<emptyLimit) bars.add(bar);
			} else if(tall && barWidth<=px16 && countDarkColumns(image, bar, barHeight*0.85)>=3) {
				bar.thick=true;
				bars.add(bar);
			} else if(barWidth<=px16) {
				int fullRows=0;
				for(int y=bar.top; y<bar.bottom; y++) {
					int dark=0;
					for(int x=bar.left; x<=bar.right; x++) if(mask[y*width+x]) dark++;
					if(dark>(barWidth+1)*0.9) fullRows++;
				}
				boolean beside=false;
				for(int offset=px2; offset<px8 && !beside; offset++) {
					double leftDark=image.countBlack(bar.left-offset, bar.top, bar.bottom);
					double limit=barHeight*0.6;
					beside=leftDark>limit || image.countBlack(bar.right+offset, bar.top, bar.bottom)>limit;
				}
				if(fullRows>barHeight*0.6 && beside) {
					bar.thick=true;
					bars.add(bar);
				}
			}
		}
		ArrayList thin=new ArrayList();
		for(Segment segment:(ArrayList<Segment>)segments) if(segment.right-segment.left<=px5) thin.add(segment);
		// The inner loop below breaks at the first gap wider than px6, so partners beyond that
		// point in this sorted order are never tried.
		Collections.sort(thin, new SortComparator(5));
		// two thin lines close together with an empty gap between them form a double bar line
		for(int first=0; first<thin.size(); first++) {
			Segment one=(Segment)thin.get(first);
			for(int second=first+1; second<thin.size(); second++) {
				Segment two=(Segment)thin.get(second);
				int gap=two.left-one.right;
				if(gap>px6) break;
				// Lines less than two pixels apart are not treated as a pair.
				if(gap<2) continue;
				if(one.right-one.left>px3 || two.right-two.left>px3 || Math.abs(one.top-two.top)>px3 || Math.abs(one.bottom-two.bottom)>px3) continue;
				int top=Math.max(one.top, two.top);
				int bottom=Math.min(one.bottom, two.bottom);
				int span=bottom-top;
				int leftCount=image.countBlack(one.left-px3, top, bottom);
				int outside=image.countBlack(two.right+px3, top, bottom)+leftCount;
				int between=Integer.MAX_VALUE;
				for(int x=one.right+1; x<two.left; x++) between=Math.min(between, image.countBlack(x, top, bottom));
				if(between==Integer.MAX_VALUE) between=span;
				// Kept when the columns just outside the pair are dark over less than half the
				// shared span, and the lightest column between them is dark over at most a sixth
				// of it.
				if((double)outside/span<0.5 && between<=span/6) {
					boolean covered=false;
					// A pair overlapping a bar already found is not added a second time.
					for(Segment bar:(ArrayList<Segment>)bars) if(bar.left<=two.right && bar.right>=one.left && Math.min(bar.bottom, bottom)>Math.max(bar.top, top)) {
						covered=true;
						break;
					}
					if(!covered) bars.add(new Segment(one.left, two.right, top, bottom));
				}
			}
		}
		if(!bars.isEmpty()) {
			int[] heights=new int[bars.size()];
			for(int index=0; index<heights.length; index++) heights[index]=((Segment)bars.get(index)).height();
			Arrays.sort(heights);
			// With an even count this takes the upper of the two middle heights. Bars taller than
			// 1.8 times it are dropped, so a median of 100 caps bars at 180.
			double median=heights[heights.length/2];
			ArrayList kept=new ArrayList();
			for(Segment bar:(ArrayList<Segment>)bars) if(bar.height()<=1.8*median) kept.add(bar);
			bars=kept;
		}
		// group bars whose vertical ranges overlap into staff rows
		ArrayList groups=new ArrayList();
		ArrayList ranges=new ArrayList();
		ArrayList sorted=new ArrayList(bars);
		// Groups are formed greedily in this sorted order. A bar joins the first group whose
		// growing range overlaps it by more than half of the shorter of the two heights.
		Collections.sort(sorted, new SortComparator(6));
		for(Segment bar:(ArrayList<Segment>)sorted) {
			int found=-1;
			for(int index=0; index<ranges.size(); index++) {
				int[] range=(int[])ranges.get(index);
				if(Math.min(bar.bottom, range[1])-Math.max(bar.top, range[0])>(int)(Math.min(bar.height(), range[1]-range[0])*0.5)) {
					found=index;
					break;
				}
			}
			if(found>=0) {
				((List)groups.get(found)).add(bar);
				int[] range=(int[])ranges.get(found);
				range[0]=Math.min(range[0], bar.top);
				range[1]=Math.max(range[1], bar.bottom);
			} else {
				ArrayList group=new ArrayList();
				group.add(bar);
				groups.add(group);
				ranges.add(new int[] {bar.top, bar.bottom});
			}
		}
		ArrayList staffRows=new ArrayList();
		for(List group:(ArrayList<List>)groups) {
			int[] heights=new int[group.size()];
			for(int index=0; index<heights.length; index++) heights[index]=((Segment)group.get(index)).height();
			Arrays.sort(heights);
			double median=heights[heights.length/2];
			ArrayList members=new ArrayList();
			// Inside a group, bars shorter than 60% of the group's median height are left out.
			for(Segment bar:(List<Segment>)group) if(bar.height()>=median*0.6) members.add(bar);
			int[] centers=new int[members.size()];
			for(int index=0; index<centers.length; index++) {
				Segment bar=(Segment)members.get(index);
				centers[index]=(bar.left+bar.right)/2;
			}
			Arrays.sort(centers);
			ArrayList positions=new ArrayList();
			for(int center:centers) {
				// A centre within px25 of the previous kept one replaces it, so close pairs count
				// once at their right-hand position. Example: 400, 420 and 800 with px25 = 52 give
				// 420 and 800.
				if(!positions.isEmpty() && center-((Integer)positions.get(positions.size()-1)).intValue()<px25) positions.set(positions.size()-1, center);
				else positions.add(Integer.valueOf(center));
			}
			if(positions.size()<2) continue;
			int[] barX=new int[positions.size()];
			for(int index=0; index<barX.length; index++) barX[index]=((Integer)positions.get(index)).intValue();
			int gapCount=barX.length-1;
			int[] gaps=new int[gapCount];
			for(int index=0; index<gapCount; index++) gaps[index]=barX[index+1]-barX[index];
			int[] sortedGaps=gaps.clone();
			Arrays.sort(sortedGaps);
			// The median spacing between bar positions must reach px80, for example 165 pixels on
			// a 2064-wide page.
			if(sortedGaps[sortedGaps.length/2]<px80) continue;
			int top=Integer.MAX_VALUE;
			int bottom=Integer.MIN_VALUE;
			for(Segment bar:(ArrayList<Segment>)members) {
				top=Math.min(top, bar.top);
				bottom=Math.max(bottom, bar.bottom);
			}
			// The test applies to rows ending in the top 15% or starting below 92% of the page
			// height.
			if(bottom<0.15*heightD || top>0.92*heightD) {
				// near the page edge only a straight row with regular spacing is accepted
				int count=members.size();
				double[] xs=new double[count];
				double sumX=0.0;
				for(int index=0; index<count; index++) {
					Segment bar=(Segment)members.get(index);
					xs[index]=(bar.left+bar.right)/2.0;
					sumX+=xs[index];
				}
				double meanX=sumX/count;
				double varianceX=0.0;
				for(int index=0; index<count; index++) {
					double dx=xs[index]-meanX;
					// This is the unnormalised sum of squares, matching the unnormalised
					// covariance in fitAlignedPositions, so their ratio is a least-squares slope.
					varianceX=dx*dx+varianceX;
				}
				double[] tops=new double[count];
				double[] bottoms=new double[count];
				for(int index=0; index<count; index++) {
					Segment bar=(Segment)members.get(index);
					tops[index]=bar.top;
					bottoms[index]=bar.bottom;
				}
				// The row's top is passed as minY, so a tilt is removed only for rows starting in
				// the bottom 8% of the page.
				int[] fittedTops=fitAlignedPositions(xs, tops, meanX, varianceX, top, height);
				int[] fittedBottoms=fitAlignedPositions(xs, bottoms, meanX, varianceX, top, height);
				// These are the 20th and 80th percentile indexes. For 10 bars they are 2 and 8.
				// For 2 bars both are 0, so the spread is 0.
				int high=count*8/10;
				int low=count*2/10;
				double spread=Math.max(fittedTops[high]-fittedTops[low], fittedBottoms[high]-fittedBottoms[low])/median;
				double gapSum=0.0;
				for(int index=0; index<gapCount; index++) gapSum+=gaps[index];
				double meanGap=gapSum/gapCount;
				double squares=0.0;
				for(int index=0; index<gapCount; index++) squares=Math.pow(gaps[index]-meanGap, 2.0)+squares;
				double deviation=Math.sqrt(squares/gapCount);
				// The row is rejected when the fitted tops or bottoms spread over more than 25% of
				// the group's median bar height, or when the gap spread is above 45% of the mean
				// gap.
				if(spread>0.25 || deviation/meanGap>0.45) continue;
			}
			int count=members.size();
			int[] barHeights=new int[count];
			int[] barTops=new int[count];
			for(int index=0; index<count; index++) {
				Segment bar=(Segment)members.get(index);
				barHeights[index]=bar.height();
				barTops[index]=bar.top;
			}
			Arrays.sort(barHeights);
			Arrays.sort(barTops);
			boolean endBarline=false;
			// The row ends with an end bar line when a thick member lies within px25 of the last
			// bar position.
			for(Segment bar:(ArrayList<Segment>)members) if(bar.thick && Math.abs((bar.left+bar.right)/2-barX[gapCount])<px25) {
				endBarline=true;
				break;
			}
			// bars from which a long horizontal line starts near the top of the staff
			HashSet voltaBars=new HashSet();
			// The search covers rows from px30 above the first-quartile top down to 15% of the row
			// height below it, kept away from the image border for hasNeighborPixel.
			int quarterTop=barTops[count/4];
			for(int barIndex=0; barIndex<barX.length; barIndex++) {
				int barPos=barX[barIndex];
				int lastY=Math.min(height-3, (bottom-top)*15/100+quarterTop);
				int longest=0;
				for(int y=Math.max(2, quarterTop-px30); y<=lastY; y++) {
					int searchStart=barPos-px4;
					int lineStart=-1;
					for(int x=searchStart; x<=barPos+px16; x++) if(x>=0 && x<width && mask[y*width+x]) {
						lineStart=x;
						break;
					}
					if(lineStart<0) continue;
					while(lineStart>0 && barPos-lineStart<px36 && hasNeighborPixel(mask, width, lineStart-1, y)) lineStart--;
					if(barPos-lineStart>=px36) continue;
					int before=0;
					// Ten scaled pixels or more of ink between px55 and px6 left of the start mean
					// the line comes from further left, so it is skipped.
					for(int x=Math.max(0, lineStart-px55); x<Math.max(0, lineStart-px6); x++) if(hasNeighborPixel(mask, width, x, y)) before++;
					if(before>=px10) continue;
					int lineEnd=lineStart;
					int missing=0;
					// The line is followed to the right across gaps of up to px45 columns.
					for(int x=lineStart; x<width && missing<=px45; x++) {
						if(hasNeighborPixel(mask, width, x, y)) {
							lineEnd=x;
							missing=0;
						} else missing++;
					}
					int solidStart=Math.max(lineStart, searchStart);
					boolean solid=true;
					for(int x=solidStart; x<solidStart+px14; x++) if(x>=width || !hasNeighborPixel(mask, width, x, y)) {
						solid=false;
						break;
					}
					if(!solid) continue;
					int total=0;
					int dark=0;
					// The patch between px14 and px4 above the line start must be under 8% dark.
					for(int row=Math.max(0, y-px14); row<Math.max(0, y-px4); row++) for(int x=solidStart+px2; x<Math.min(width, solidStart+px30); x++) {
						total++;
						if(mask[row*width+x]) dark++;
					}
					if(total<=0 || (double)dark/total>=0.08) continue;
					int column=solidStart+px7;
					int run=0;
					// The vertical dark run through the line, px7 in from its start, must be at
					// most px5 tall, so the line is thin there.
					for(int row=y; row>0 && mask[row*width+column]; row--) run++;
					for(int row=y+1; row<height && mask[row*width+column]; row++) run++;
					if(run<=px5) longest=Math.max(longest, lineEnd-solidStart);
				}
				// A bar gets a volta mark when its longest qualifying line reaches px70.
				if(longest>=px70) voltaBars.add(barPos);
			}
			SelectionState staffRow=new SelectionState();
			staffRow.top=top;
			staffRow.bottom=bottom;
			staffRow.bars=barX;
			staffRow.barHeight=barHeights[count/2];
			staffRow.endBarline=endBarline;
			staffRow.voltaBars=voltaBars;
			staffRows.add(staffRow);
		}
		ArrayList selected;
		boolean uniformRows;
		// With three or more rows: if at least three have bar heights within px2 of the tallest,
		// rows at 80% of the tallest or more are kept and the page counts as uniform. Otherwise
		// rows spanning at least 55% of the median span are kept. Example: 200, 199, 198 and 90
		// with px2 = 4 drops the 90 row.
		if(staffRows.size()>=3) {
			int tallest=0;
			for(SelectionState row:(ArrayList<SelectionState>)staffRows) tallest=Math.max(tallest, row.barHeight);
			int similar=0;
			for(SelectionState row:(ArrayList<SelectionState>)staffRows) if(row.barHeight>=tallest-px2) similar++;
			selected=new ArrayList();
			if(similar>=3) {
				for(SelectionState row:(ArrayList<SelectionState>)staffRows) if(row.barHeight>=tallest*0.8) selected.add(row);
				uniformRows=true;
			} else {
				int[] spans=new int[staffRows.size()];
				for(int index=0; index<spans.length; index++) {
					SelectionState row=(SelectionState)staffRows.get(index);
					spans[index]=row.bottom-row.top;
				}
				Arrays.sort(spans);
				double medianSpan=spans[spans.length/2];
				for(SelectionState row:(ArrayList<SelectionState>)staffRows) if(row.bottom-row.top>=0.55*medianSpan) selected.add(row);
				uniformRows=false;
			}
		} else {
			selected=staffRows;
			uniformRows=false;
		}
		Collections.sort(selected, new SortComparator(7));
		ArrayList measures=new ArrayList();
		int previousBottom=0;
		for(SelectionState row:(ArrayList<SelectionState>)selected) {
			ArrayList positions=new ArrayList();
			for(int bar:row.bars) positions.add(Integer.valueOf(bar));
			int leftEdge=width;
			int rightEdge=-1;
			// leftEdge and rightEdge are the outermost dark pixels anywhere in the row's height.
			for(int y=row.top; y<row.bottom; y++) {
				int offset=y*width;
				for(int x=0; x<width; x++) if(mask[offset+x]) {
					leftEdge=Math.min(leftEdge, x);
					break;
				}
				for(int x=width-1; x>=0; x--) if(mask[offset+x]) {
					rightEdge=Math.max(rightEdge, x);
					break;
				}
			}
			// repeat signs: dots right of a bar open a repeat, dots left of it close one
			HashSet repeatStarts=new HashSet();
			HashSet repeatEnds=new HashSet();
			for(int bar:row.bars) {
				int left=bar;
				// The bar is widened left, then right, while a column dark over 85% of the bar
				// height lies within px5 steps.
				while(true) {
					boolean darkNear=false;
					for(int step=1; step<=px5; step++) if(image.countBlack(left-step, row.top, row.bottom)>=row.barHeight*0.85) {
						darkNear=true;
						break;
					}
					if(!darkNear) break;
					left--;
				}
				int right=bar;
				while(true) {
					boolean darkNear=false;
					for(int step=1; step<=px5; step++) if(image.countBlack(right+step, row.top, row.bottom)>=row.barHeight*0.85) {
						darkNear=true;
						break;
					}
					if(!darkNear) break;
					right++;
				}
				int run=0;
				int runCount=0;
				int longest=0;
				for(int x=left; x<=right; x++) {
					if(image.countBlack(x, row.top, row.bottom)>=row.barHeight*0.85) run++;
					else if(run>0) {
						runCount++;
						longest=Math.max(longest, run);
						run=0;
					}
				}
				if(run>0) {
					runCount++;
					longest=Math.max(longest, run);
				}
				// && binds before ||. The bar needs two or more full-height runs with one at least
				// px4 wide, or a single run of at least px7.
				if(runCount>=2 && longest>=px4 || longest>=px7) {
					// Dots right of the bar mark a repeat start and dots left of it a repeat end.
					// Either a two-mark band or a round dot pair counts.
					if(detectBarlinePair(image, scale, right+px2, right+px10, row.top, row.bottom) || hasLinePair(image, scale, right+1, right+px20, row.top, row.bottom, true)) repeatStarts.add(bar);
					if(detectBarlinePair(image, scale, left-px10, left-px1, row.top, row.bottom) || hasLinePair(image, scale, left-px20, left-1, row.top, row.bottom, false)) repeatEnds.add(bar);
				}
			}
			// long horizontal lines in the space above the row
			ArrayList lines=new ArrayList();
			// The first row has no previous bottom, so it gets no line search. Other rows search
			// from px5 below the previous row, or 6% of the page height above this row if that is
			// lower, to px2 above this row.
			if(previousBottom!=0) {
				for(int y=Math.max(previousBottom+px5, row.top-(int)(0.06*heightD)); y<row.top-px2; y++) {
					int x=0;
					while(x<width) {
						int offset=y*width;
						if(mask[offset+x]) {
							int end=x;
							while(end<width && mask[offset+end]) end++;
							int length=end-x;
							// Only runs from px80 long up to 55% of the page width are kept.
							if(length>=px80 && length<=width*55/100) lines.add(new int[] {x, end});
							x=end;
						} else x++;
					}
				}
			}
			Collections.sort(lines, new SortComparator(8));
			ArrayList lineStarts=new ArrayList();
			int coveredTo=-1;
			for(int[] line:(ArrayList<int[]>)lines) {
				// A start counts only when it lies more than px40 beyond the furthest end seen so
				// far, so overlapping pieces of one line count once.
				if(line[0]>coveredTo+px40) lineStarts.add(Integer.valueOf(line[0]));
				coveredTo=Math.max(coveredTo, line[1]);
			}
			previousBottom=row.bottom;
			if(rightEdge>=0) {
				// The row's ink edges become extra first and last positions when more than px60
				// from the outer bars. The right edge is skipped when the row ends with an end bar
				// line.
				if(((Integer)positions.get(0)).intValue()-leftEdge>px60) positions.add(0, Integer.valueOf(leftEdge));
				if(rightEdge-((Integer)positions.get(positions.size()-1)).intValue()>px60 && !row.endBarline) positions.add(Integer.valueOf(rightEdge));
			}
			if(uniformRows && positions.size()>=4) {
				// look for a missed bar inside gaps much wider than usual
				int[] gaps=new int[positions.size()-1];
				for(int index=0; index<gaps.length; index++) gaps[index]=((Integer)positions.get(index+1)).intValue()-((Integer)positions.get(index)).intValue();
				Arrays.sort(gaps);
				int medianGap=gaps[gaps.length/2];
				for(int index=0; index+1<positions.size(); index++) {
					int from=((Integer)positions.get(index)).intValue();
					int to=((Integer)positions.get(index+1)).intValue();
					// Only gaps of at least 1.7 times the median are searched. Example: median 300
					// and a gap of 700 search from from+180 to to-180.
					if(to-from<medianGap*1.7) continue;
					double rowHeight=row.bottom-row.top;
					int margin=medianGap*6/10;
					int found=-1;
					if(from+margin<to-margin) {
						for(int x=from+margin; x<=to-margin; x++) {
							int dark=image.countBlack(x, row.top, row.bottom);
							if(dark/rowHeight>=0.6 && (image.countBlack(x-px4, row.top, row.bottom)/rowHeight<0.3 || image.countBlack(x+px4, row.top, row.bottom)/rowHeight<0.3)) {
								int middle=(from+to)/2;
								// When several columns pass, the one closest to the gap's middle
								// wins.
								if(found>=0 && Math.abs(x-middle)>=Math.abs(found-middle)) continue;
								found=x;
							}
						}
					}
					// Inserting shifts the list, so the next pass compares the found bar with to.
					// That half-gap is normally below the 1.7× limit.
					if(found>=0) positions.add(index+1, Integer.valueOf(found));
				}
			}
			for(int index=0; index+1<positions.size(); index++) {
				int from=((Integer)positions.get(index)).intValue();
				int to=((Integer)positions.get(index+1)).intValue();
				int span=to-from;
				// Measures narrower than px30 are dropped.
				if(span<px30) continue;
				// Position and size are stored as fractions of the page width and height.
				RectBounds measure=new RectBounds(from/widthD, row.top/heightD, span/widthD, (row.bottom-row.top)/heightD);
				// selected marks a repeat start on the left bar and hidden a repeat end on the
				// right bar; Integer lookups compare by value.
				measure.selected=repeatStarts.contains(from);
				measure.hidden=repeatEnds.contains(to);
				boolean bracket=false;
				for(Integer start:(ArrayList<Integer>)lineStarts) if(start>=from-px25 && start<to-px25) {
					bracket=true;
					break;
				}
				// highlighted is set by a line starting over the measure, or, on pages that are
				// not uniform, by a volta mark on its left bar.
				measure.highlighted=bracket || !uniformRows && row.voltaBars.contains(from);
				measures.add(measure);
			}
		}
		return measures;
	}

	public static int countMyFiles(PdfLibrary library) {
		int count=0;
		// Only files whose tag starts with "my/" are counted.
		for(ImportedFile item:(ArrayList<ImportedFile>)library.files) if(item.tag.startsWith("my/")) count++;
		return count;
	}

	public static String normalizeTitle(String title) {
		// Punctuation removed below includes full-width forms. Example: "Song - A (Live)" becomes
		// "songalive", if the replacements leave it unchanged.
		String text=GzipStringTable.applyReplacements(title==null?"":title).toLowerCase();
		StringBuilder result=new StringBuilder();
		for(int index=0; index<text.length(); index++) {
			char value=text.charAt(index);
			if(!Character.isWhitespace(value) && value!=0x3000 && "-_·、，,。.()（）【】[]|｜/\\'\"《》".indexOf(value)<0) result.append(value);
		}
		return result.toString();
	}

	/**
	 * Collects six groups of action cards. Cards for optional features appear only when their
	 * static field is set, and song-specific cards are disabled when no song is active. Each
	 * non-empty group gets a header and rows of equal-width cards inside a scroll view.
	 */
	public static ScrollView buildSettingsPanel(ScorePanelView panel) {
		ScoreActivity activity=panel.activity;
		Context context=panel.getContext();
		ScrollView scroll=new ScrollView(context);
		scroll.setBackgroundColor(0xfff2f2f7);
		LinearLayout content=new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(UiStyle.dp(14), UiStyle.dp(4), UiStyle.dp(14), UiStyle.dp(20));
		scroll.addView(content);
		ScoreSession session=panel.session;
		SongEntry activeSong=session.activeSong();
		// With a temporary song showing there is no selected song, so the version and key cards
		// are disabled or missing.
		SongEntry selectedSong=session.tempSong==null?session.selectedSong():null;
		ArrayList readingTools=new ArrayList();
		if(annotator!=null) {
			boolean enabled=activeSong!=null;
			Runnable action=new ScoreActivityTask(activity, 2);
			readingTools.add(new ActionButton("draw", "标注", "笔、荧光笔、橡皮", 0xff007aff, enabled, action));
		}
		if(shareTool!=null) {
			boolean enabled=activeSong!=null;
			Runnable action=new ScoreActivityTask(activity, 6);
			readingTools.add(new ActionButton("ios_share", "分享", "带上标注", 0xff007aff, enabled, action));
		}
		if(versionRepo!=null) {
			// The version card is enabled only when more than one version exists.
			int versionCount=selectedSong==null?0:versionRepo.loadVersions(selectedSong).size();
			String subtitle=versionCount>1?versionCount+" 个版本":"只有这一份";
			boolean enabled=versionCount>1;
			Runnable action=new DispatchRunnable(panel, selectedSong, 0);
			readingTools.add(new ActionButton("layers", "换版本", subtitle, 0xff007aff, enabled, action));
		}
		if(selectedSong!=null) {
			String subtitle=selectedSong.key.isEmpty()?"没写":selectedSong.key;
			Runnable action=new DispatchRunnable(panel, selectedSong, 1);
			readingTools.add(new ActionButton("music_note", "这首的调", subtitle, action));
		}
		ArrayList followTools=new ArrayList();
		String followSubtitle=isFollowOn()?"开着":"关着";
		Runnable followAction=new DelayedAction(panel, 8);
		followTools.add(new ActionButton("playlist_play", "本机跟谱", followSubtitle, followAction));
		ArrayList libraryTools=new ArrayList();
		Runnable importAction=new ScoreActivityTask(activity, 7);
		libraryTools.add(new ActionButton("save_alt", "导入 PDF", "可一次选多份", importAction));
		String folderSubtitle=PdfLibrary.instance.treeName.isEmpty()?"放谱的文件夹":PdfLibrary.instance.treeName;
		Runnable folderAction=new ScoreActivityTask(activity, 8);
		libraryTools.add(new ActionButton("folder", "选文件夹", folderSubtitle, folderAction));
		String librarySubtitle="共 "+PdfLibrary.instance.size()+" 份";
		Runnable libraryAction=new DelayedAction(panel, 10);
		libraryTools.add(new ActionButton("library_books", "谱库设置", librarySubtitle, libraryAction));
		ArrayList displayTools=new ArrayList();
		int viewMode=getViewMode();
		String[] viewLabels=new String[] {"一页一页翻", "上下滚动", "上下接着"};
		// The stored mode is clamped into 0..2 before indexing the labels.
		String displaySubtitle=viewLabels[Math.min(Math.max(viewMode, 0), viewLabels.length-1)];
		Runnable displayAction=new DelayedAction(panel, 11);
		displayTools.add(new ActionButton("description", "看谱方式", displaySubtitle, displayAction));
		String centerSubtitle=getBoolPref("centerDirect", false)?"直接开歌单":"先出顶栏";
		Runnable centerAction=new DelayedAction(panel, 1);
		displayTools.add(new ActionButton("touch_app", "点屏幕中间", centerSubtitle, centerAction));
		Runnable multiPageAction=new DelayedAction(panel, 2);
		displayTools.add(new ActionButton("sell", "印调、印下一首", "右上角「＋」开关", multiPageAction));
		ArrayList practiceTools=new ArrayList();
		boolean metronomeOn=activity.tempo.running;
		String metronomeSubtitle=metronomeOn?"开着":"关着";
		int metronomeColor=metronomeOn?0xffff9500:0xff007aff;
		Runnable metronomeAction=new DelayedAction(panel, 3);
		practiceTools.add(new ActionButton("timer", "节拍器", metronomeSubtitle, metronomeColor, true, metronomeAction));
		if(pianoTool!=null) {
			Runnable action=new ScoreActivityTask(activity, 3);
			practiceTools.add(new ActionButton("piano", "琴控", "音色、音量", action));
		}
		if(transposer!=null) {
			Runnable action=new ScoreActivityTask(activity, 4);
			practiceTools.add(new ActionButton("swap_vert", "移调器", "上下琴一起移调", action));
		}
		ArrayList vipTools=new ArrayList();
		if(membership!=null) {
			String subtitle=memberCard!=null?ShopLicense.getStatusText():"";
			Runnable action=new DelayedAction(panel, 4);
			vipTools.add(new ActionButton("workspace_premium", "会员", subtitle, 0xffff9500, true, action));
		}
		Runnable helpAction=new DelayedAction(panel, 5);
		vipTools.add(new ActionButton("help_outline", "使用帮助", "图文教程", helpAction));
		Runnable privacyAction=new ScoreActivityTask(activity, 5);
		vipTools.add(new ActionButton("privacy_tip", "隐私政策", "", privacyAction));
		if(support!=null) {
			Runnable action=new DelayedAction(panel, 6);
			vipTools.add(new ActionButton("mail", "联系我们", "客服、设备编号", action));
		}
		Runnable aboutAction=new DelayedAction(panel, 7);
		vipTools.add(new ActionButton("info", "关于", "v1.0", aboutAction));
		int availableWidth=panel.computePanelWidth()-UiStyle.dp(28);
		int minWidth=UiStyle.landscapeMode?100:112;
		// At least three columns. Each needs its minimum width plus an 8dp gap. Example: 400dp
		// gives 372dp usable, and 380/120 rounds down to 3.
		int columns=Math.max(3, (availableWidth+UiStyle.dp(8))/UiStyle.dp(minWidth+8));
		String songHeader="这份谱"+(activeSong!=null?"："+activeSong.title:"");
		String[] headers=new String[] {songHeader, "跟谱", "谱库管理", "显示与操作", "节拍与琴", "会员与帮助"};
		List groups=Arrays.asList(new ArrayList[] {readingTools, followTools, libraryTools, displayTools, practiceTools, vipTools});
		for(int groupIndex=0; groupIndex<groups.size(); groupIndex++) {
			ArrayList actions=(ArrayList)groups.get(groupIndex);
			// Empty groups get no header. headers and groups share index order.
			if(actions.isEmpty()) continue;
			TextView header=UiStyle.createTextView(context, headers[groupIndex], 13, 0x993c3c43, 2);
			header.setMaxLines(1);
			header.setEllipsize(android.text.TextUtils.TruncateAt.END);
			header.setPadding(UiStyle.dp(4), UiStyle.dp(12), UiStyle.dp(4), UiStyle.dp(8));
			content.addView(header);
			for(int position=0; position<actions.size(); position+=columns) {
				LinearLayout row=new LinearLayout(context);
				for(int column=0; column<columns; column++) {
					int index=position+column;
					View cell;
					if(index<actions.size()) {
						ActionButton item=(ActionButton)actions.get(index);
						LinearLayout card=new LinearLayout(context);
						cell=card;
						card.setOrientation(LinearLayout.VERTICAL);
						card.setGravity(Gravity.CENTER);
						card.setPadding(UiStyle.dp(4), 0, UiStyle.dp(4), 0);
						card.setBackground(UiStyle.createRoundedBackground(item.enabled?Color.WHITE:0x99ffffff, 14));
						if(item.enabled) card.setElevation(UiStyle.density*1.5f);
						int iconColor=item.enabled?item.color:0x4d3c3c43;
						// item.title is passed as the icon name, item.subtitle as the main label
						// and item.tag as the small line under it.
						card.addView(UiStyle.createIcon(context, item.title, iconColor, 28f));
						int titleColor=item.enabled?Color.BLACK:0x993c3c43;
						TextView title=UiStyle.createTextView(context, item.subtitle, 15, titleColor, 1);
						title.setMaxLines(1);
						title.setEllipsize(android.text.TextUtils.TruncateAt.END);
						title.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						titleParams.topMargin=UiStyle.dp(3);
						card.addView(title, titleParams);
						// An empty tag is shown as a space so every card keeps the same line count
						// and height.
						String detail=item.tag.isEmpty()?" ":item.tag;
						TextView subtitle=UiStyle.createTextView(context, detail, 11, 0x993c3c43, 0);
						subtitle.setMaxLines(1);
						subtitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
						subtitle.setGravity(Gravity.CENTER);
						LinearLayout.LayoutParams subParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						subParams.topMargin=UiStyle.dp(2);
						card.addView(subtitle, subParams);
						// Only enabled cards react to taps; disabled ones are drawn dimmed with no
						// elevation.
						if(item.enabled) {
							card.setOnClickListener(new ActionClickListener2(item, 4));
							UiStyle.setPressFeedback(card);
						}
					} else cell=new View(context);
					LinearLayout.LayoutParams cellParams=new LinearLayout.LayoutParams(0, UiStyle.dp(84), 1f);
					if(column>0) cellParams.leftMargin=UiStyle.dp(8);
					row.addView(cell, cellParams);
				}
				LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(-1, -2);
				if(position>0) rowParams.topMargin=UiStyle.dp(8);
				content.addView(row, rowParams);
			}
		}
		return scroll;
	}

	public static void saveBoolPref(String key, boolean value) {
		// apply() writes in the background. The callback is read once into a local so a concurrent
		// reset cannot null it between the check and the call.
		UiStyle.prefs.edit().putBoolean(key, value).apply();
		Runnable callback=onPrefChanged;
		if(callback!=null) callback.run();
	}

	/**
	 * The argument order here, and in getIntPref, is value or fallback first, then key.
	 */
	public static void saveIntPref(int value, String key) {
		UiStyle.prefs.edit().putInt(key, value).apply();
		Runnable callback=onPrefChanged;
		if(callback!=null) callback.run();
	}

	public static int getIntPref(int fallback, String key) {
		return UiStyle.prefs.getInt(key, fallback);
	}

	public static boolean getBoolPref(String key, boolean fallback) {
		return UiStyle.prefs.getBoolean(key, fallback);
	}

	public static int scaleValue(int value, double scale) {
		return (int)roundToLong(value*scale);
	}

	public static long roundToLong(double value) {
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and 51.6 gives 52.
		return value<0?-(long)Math.floor(-value+0.5):(long)Math.floor(value+0.5);
	}

	public static int getViewMode() {
		return getIntPref(2, "viewMode");
	}

	public static boolean isMetro2On() {
		return getBoolPref("followMetro2", true);
	}

	public static boolean isPickMeasure3On() {
		return getBoolPref("followPickMeasure3", true);
	}

	public static int getStandbyBarCount() {
		// Stored values below 1 are raised to 1.
		return Math.max(1, getIntPref(1, "followStandbyBar"));
	}

	public static String getStandbyStartLabel() {
		int startMode=getIntPref(1, "followStandbyStart");
		// Modes 2 and 0 have their own labels; 1 and any other value fall through to the last
		// label.
		if(startMode==2) return "第 "+getStandbyBarCount()+" 小节";
		if(startMode==0) return "第一小节";
		return "第一页第二行";
	}

	public static boolean isFollowOn() {
		return getBoolPref("followOn", true);
	}

	public static void adjustBeatCount(Metronome tempo, int delta, TextView toast) {
		// Beats are clamped to 1..12 and saved, so 12 plus 1 stays 12.
		tempo.beats=Math.max(1, Math.min(12, tempo.beats+delta));
		tempo.saveSettings();
		if(toast!=null) toast.setText("每小节 "+tempo.beats+" 拍");
	}

	public static void openPrivacyPage(ScoreActivity activity) {
		try {
			activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://scores.example/android/privacy.html")));
		} catch(Throwable ignored) {
			activity.showToast("打不开浏览器：https://scores.example/android/privacy.html");
		}
	}

	public static void addIntroSection(ScorePanelView panel, SettingsPageView container, String title, String assetName, String... paragraphs) {
		Context context=panel.getContext();
		container.addHeader(title);
		// Null paragraphs are skipped.
		for(String paragraph:paragraphs) if(paragraph!=null) {
			TextView text=UiStyle.createTextView(context, paragraph, 15, Color.BLACK, 0);
			text.setLineSpacing(UiStyle.density*5, 1f);
			container.addCard(text, 11f);
		}
		if(assetName!=null) {
			try (InputStream stream=context.getAssets().open(assetName)) {
				Bitmap bitmap=BitmapFactory.decodeStream(stream);
				// An asset that cannot be decoded adds no image and no caption; the stream is
				// still closed.
				if(bitmap==null) return;
				ImageView image=new ImageView(context);
				image.setImageBitmap(bitmap);
				image.setAdjustViewBounds(true);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setBackground(UiStyle.createRoundedBackground(0xfff2f2f7, 8));
				container.addCard(image, 12f);
				TextView caption=UiStyle.createTextView(context, "示意图（平板上的样子，手机上位置差不多）", 12, 0x993c3c43, 0);
				container.addCard(caption, 8f);
			} catch(Throwable ignored) {}
		}
	}

	/**
	 * Writes Maps and Lists as indented JSON with two spaces per level, using each key's toString.
	 * Other values use their own toString, so null prints as null. Example: a map with "a" mapped
	 * to the list [1] becomes {, "a" : [, 1, ], } on five lines.
	 */
	public static void appendJsonValue(StringBuilder out, Object value, int depth) {
		if(value instanceof Map) {
			Map map=(Map)value;
			if(map.isEmpty()) {
				out.append("{}");
				return;
			}
			out.append('{');
			boolean first=true;
			for(Map.Entry item:(Set<Map.Entry>)map.entrySet()) {
				if(!first) out.append(',');
				appendIndent(out, depth+1);
				appendJsonString(out, ""+item.getKey());
				out.append(" : ");
				appendJsonValue(out, item.getValue(), depth+1);
				first=false;
			}
			appendIndent(out, depth);
			out.append('}');
		} else if(value instanceof List) {
			List list=(List)value;
			if(list.isEmpty()) {
				out.append("[]");
				return;
			}
			out.append('[');
			for(int index=0; index<list.size(); index++) {
				if(index>0) out.append(',');
				appendIndent(out, depth+1);
				appendJsonValue(out, list.get(index), depth+1);
			}
			appendIndent(out, depth);
			out.append(']');
		} else if(value instanceof String) appendJsonString(out, (String)value);
		else out.append(value);
	}

	public static void appendIndent(StringBuilder out, int depth) {
		out.append('\n');
		for(int index=0; index<depth; index++) out.append("  ");
	}

	public static void appendJsonString(StringBuilder out, String value) {
		out.append('"');
		for(int index=0; index<value.length(); index++) {
			char current=value.charAt(index);
			// Quotes, backslashes and control characters are escaped. Everything else, including
			// non-ASCII, is copied unchanged.
			if(current=='"' || current=='\\') out.append('\\').append(current);
			else if(current=='\n') out.append("\\n");
			else if(current=='\r') out.append("\\r");
			else if(current=='\t') out.append("\\t");
			else if(current<0x20) out.append(String.format("\\u%04x", (int)current));
			else out.append(current);
		}
		out.append('"');
	}

	public static long dirSize(File directory) {
		long total=0;
		File[] children=directory.listFiles();
		// A null child list, which occurs for a non-directory or a read error, adds 0.
		if(children!=null) for(File child:children) total+=child.isDirectory()?dirSize(child):child.length();
		return total;
	}

	public static String formatFileSize(long bytes) {
		// Under 1 MiB the size is shown in whole KB, rounded down, so 1536 bytes is "1 KB".
		// Locale.US keeps the decimal point in MB.
		if(bytes<0x100000) return Math.max(0, bytes/1024)+" KB";
		return String.format(Locale.US, "%.1f MB", bytes/1048576.0);
	}

	public static Serializable parseSerialized(String text) {
		if(text==null) throw new IllegalArgumentException("null");
		JsonParser parser=new JsonParser(1, text);
		parser.skipWhitespace();
		Serializable value=parser.readValue();
		parser.skipWhitespace();
		// The text must hold exactly one value plus whitespace. Anything after it throws with a
		// "trailing content" message.
		if(parser.pos!=text.length()) throw new IllegalArgumentException("多余内容");
		return value;
	}

	public static String getStringOr(Map map, String key, String fallback) {
		Object value=map.get(key);
		return value instanceof String?(String)value:fallback;
	}

	public static boolean getBoolOr(Map map, String key, boolean fallback) {
		Object value=map.get(key);
		return value instanceof Boolean?((Boolean)value).booleanValue():fallback;
	}

	public static int getIntOr(Map map, String key, int fallback) {
		Object value=map.get(key);
		// Long values go through intValue, which keeps only the low 32 bits. Doubles truncate
		// toward zero, so 3.9 gives 3 and -3.9 gives -3.
		return value instanceof Long?((Long)value).intValue():value instanceof Double?(int)((Double)value).doubleValue():fallback;
	}
}
