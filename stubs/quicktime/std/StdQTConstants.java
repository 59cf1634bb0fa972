/*
 * Stand-in for quicktime.std.StdQTConstants of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: the constants the program uses, with QuickTime's values (four-letter codes as ints).
 */
package quicktime.std;

public interface StdQTConstants {
	int codecFlagUpdatePrevious = 1;

	int codecHighQuality = 768;

	int createMovieFileDeleteCurFile = 0x80000000;

	int createMovieFileDontCreateResFile = 268435456;

	/** 'rle ' */
	int kAnimationCodecType = 0x726C6520;

	/** 'TVOD' */
	int kMoviePlayer = 0x54564F44;

	/** 'VfW ' */
	int kQTFileTypeAVI = 0x56665720;

	/** 'dvc!' */
	int kQTFileTypeDV = 0x64766321;

	/** 'MooV' */
	int kQTFileTypeMovie = 0x4D6F6F56;

	/** 'WAVE' */
	int kQTFileTypeWave = 0x57415645;

	int mediaSampleNotSync = 1;

	int movieInDataForkResID = -1;

	int movieProgressUpdatePercent = 2;

	int movieTrackMediaType = 1;

	int nextTimeEdgeOK = 16384;

	int nextTimeMediaSample = 1;

	/** 'vide' */
	int videoMediaType = 0x76696465;
}
