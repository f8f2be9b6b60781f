/*
 * libbestshot: the native frame reader behind jni/BestShotThumbnail. It decodes video frames with
 * FFmpeg (libavformat/libavcodec), scales them with libswscale and hands them out as 24 bpp BMP
 * files, either in a Java byte[] or as cache files every 500 ms. Two independent sessions: type 0
 * and type 1 (any other type). Java serialises the calls, except Cancel.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define BMP_HEADER 54

typedef struct {
	AVFormatContext *fmt;
	AVCodecContext *dec;
	int stream;
	AVPacket *pkt;
	AVFrame *frame;
	AVFrame *last;
	struct SwsContext *sws;
	int w, h;
	uint8_t *rgb[4];
	int rgb_line[4];
	uint8_t *bmp;
	int bmp_size;
	volatile int cancel;
	volatile int running;
} Session;

static Session sessions[2];

static Session *get_session(jint type) {
	return &sessions[type != 0];
}

static void free_output(Session *s) {
	av_freep(&s->rgb[0]);
	av_freep(&s->bmp);
	sws_freeContext(s->sws);
	s->sws = NULL;
	s->w = s->h = s->bmp_size = 0;
}

static void close_session(Session *s) {
	free_output(s);
	av_frame_free(&s->frame);
	av_frame_free(&s->last);
	av_packet_free(&s->pkt);
	avcodec_free_context(&s->dec);
	avformat_close_input(&s->fmt);
	s->running = 0;
}

static int64_t duration_ms(Session *s) {
	AVStream *st = s->fmt->streams[s->stream];
	if (s->fmt->duration != AV_NOPTS_VALUE) {
		return s->fmt->duration / 1000;
	}
	if (st->duration != AV_NOPTS_VALUE) {
		return av_rescale_q(st->duration, st->time_base, (AVRational){1, 1000});
	}
	return 0;
}

/* Decodes the first frame whose time is >= msec (or the last frame when the stream ends first)
 * into s->last. Seeks to the keyframe before msec first. */
static int decode_at(Session *s, int msec) {
	AVStream *st = s->fmt->streams[s->stream];
	int64_t start = st->start_time != AV_NOPTS_VALUE ? st->start_time : 0;
	int64_t target = start + av_rescale_q(msec, (AVRational){1, 1000}, st->time_base);
	int eof = 0, ret;

	if (msec > duration_ms(s)) {
		return 0;
	}
	if (avformat_seek_file(s->fmt, s->stream, INT64_MIN, target, target, 0) < 0 &&
			avformat_seek_file(s->fmt, s->stream, INT64_MIN, start, start, 0) < 0) {
		return 0;
	}
	avcodec_flush_buffers(s->dec);
	av_frame_unref(s->last);
	for (;;) {
		if (s->running && s->cancel) {
			return 0;
		}
		ret = avcodec_receive_frame(s->dec, s->frame);
		if (ret == 0) {
			int64_t ts = s->frame->best_effort_timestamp;
			av_frame_unref(s->last);
			av_frame_move_ref(s->last, s->frame);
			if (ts == AV_NOPTS_VALUE || ts >= target) {
				return 1;
			}
			continue;
		}
		if (ret == AVERROR_EOF) {
			return s->last->data[0] != NULL;
		}
		if (ret != AVERROR(EAGAIN)) {
			return 0;
		}
		if (eof) {
			return s->last->data[0] != NULL;
		}
		ret = av_read_frame(s->fmt, s->pkt);
		if (ret < 0) {
			eof = 1;
			avcodec_send_packet(s->dec, NULL);
			continue;
		}
		if (s->pkt->stream_index == s->stream) {
			avcodec_send_packet(s->dec, s->pkt);
		}
		av_packet_unref(s->pkt);
	}
}

static void put16(uint8_t *p, int v) {
	p[0] = v & 0xff;
	p[1] = (v >> 8) & 0xff;
}

static void put32(uint8_t *p, int v) {
	put16(p, v & 0xffff);
	put16(p + 2, (v >> 16) & 0xffff);
}

/* Scales s->last to the output size and encodes it as a bottom-up 24 bpp BMP in s->bmp. */
static int make_bmp(Session *s) {
	AVFrame *f = s->last;
	int row = (s->w * 3 + 3) & ~3;
	int y;

	s->sws = sws_getCachedContext(s->sws, f->width, f->height, f->format, s->w, s->h,
			AV_PIX_FMT_BGR24, SWS_BICUBIC, NULL, NULL, NULL);
	if (s->sws == NULL) {
		return 0;
	}
	sws_scale(s->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, s->rgb, s->rgb_line);

	memset(s->bmp, 0, BMP_HEADER);
	s->bmp[0] = 'B';
	s->bmp[1] = 'M';
	put32(s->bmp + 2, s->bmp_size);
	put32(s->bmp + 10, BMP_HEADER);
	put32(s->bmp + 14, 40);
	put32(s->bmp + 18, s->w);
	put32(s->bmp + 22, s->h);
	put16(s->bmp + 26, 1);
	put16(s->bmp + 28, 24);
	put32(s->bmp + 34, row * s->h);
	put32(s->bmp + 38, 2835);
	put32(s->bmp + 42, 2835);
	for (y = 0; y < s->h; y++) {
		uint8_t *dst = s->bmp + BMP_HEADER + (s->h - 1 - y) * row;
		memcpy(dst, s->rgb[0] + y * s->rgb_line[0], s->w * 3);
		memset(dst + s->w * 3, 0, row - s->w * 3);
	}
	return 1;
}

static int grab(Session *s, int msec) {
	return s->fmt != NULL && s->bmp != NULL && msec >= 0 && decode_at(s, msec) && make_bmp(s);
}

JNIEXPORT jboolean JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_InitializeLoadFrame(
		JNIEnv *env, jclass cls, jint type, jstring path) {
	Session *s = get_session(type);
	const AVCodec *codec = NULL;
	const char *p;
	int ret;

	close_session(s);
	if (path == NULL) {
		return JNI_FALSE;
	}
	p = (*env)->GetStringUTFChars(env, path, NULL);
	ret = avformat_open_input(&s->fmt, p, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (ret < 0 ||
			avformat_find_stream_info(s->fmt, NULL) < 0 ||
			(s->stream = av_find_best_stream(s->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0 ||
			(s->dec = avcodec_alloc_context3(codec)) == NULL ||
			avcodec_parameters_to_context(s->dec, s->fmt->streams[s->stream]->codecpar) < 0 ||
			avcodec_open2(s->dec, codec, NULL) < 0) {
		close_session(s);
		return JNI_FALSE;
	}
	s->pkt = av_packet_alloc();
	s->frame = av_frame_alloc();
	s->last = av_frame_alloc();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_InitializeSaveFrame(
		JNIEnv *env, jclass cls, jint type, jint w, jint h) {
	Session *s = get_session(type);

	free_output(s);
	if (s->fmt == NULL || w <= 0 || h <= 0 ||
			av_image_alloc(s->rgb, s->rgb_line, w, h, AV_PIX_FMT_BGR24, 32) < 0) {
		return JNI_FALSE;
	}
	s->w = w;
	s->h = h;
	s->bmp_size = BMP_HEADER + ((w * 3 + 3) & ~3) * h;
	s->bmp = av_malloc(s->bmp_size);
	return s->bmp != NULL;
}

JNIEXPORT void JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_Deinitialize(
		JNIEnv *env, jclass cls, jint type) {
	close_session(get_session(type));
}

JNIEXPORT jboolean JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_GetThumbnail(
		JNIEnv *env, jclass cls, jint type, jint msec, jbyteArray out, jstring prefix) {
	Session *s = get_session(type);

	if (out == NULL || !grab(s, msec) || (*env)->GetArrayLength(env, out) < s->bmp_size) {
		return JNI_FALSE;
	}
	(*env)->SetByteArrayRegion(env, out, 0, s->bmp_size, (const jbyte *)s->bmp);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_GetDuration(
		JNIEnv *env, jclass cls, jint type) {
	Session *s = get_session(type);
	return s->fmt != NULL ? (jint)duration_ms(s) : 0;
}

JNIEXPORT jint JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_GetFrameSize(
		JNIEnv *env, jclass cls, jint type) {
	Session *s = get_session(type);
	AVStream *st;
	AVRational fps;

	if (s->fmt == NULL) {
		return 0;
	}
	st = s->fmt->streams[s->stream];
	if (st->nb_frames > 0) {
		return (jint)st->nb_frames;
	}
	fps = st->avg_frame_rate.num > 0 ? st->avg_frame_rate : st->r_frame_rate;
	return fps.num > 0 && fps.den > 0 ? (jint)(duration_ms(s) * fps.num / fps.den / 1000) : 0;
}

JNIEXPORT void JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_FileSaveThumbnails(
		JNIEnv *env, jclass cls, jint type, jstring path, jint msec, jint count) {
	Session *s = get_session(type);
	const char *p;
	char name[4096], tmp[4200];
	int i, t;
	FILE *fp;

	if (path == NULL || s->fmt == NULL || s->bmp == NULL) {
		return;
	}
	s->cancel = 0;
	s->running = 1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	for (i = 0; i < count && !s->cancel; i++) {
		t = msec + i * 500;
		if (!grab(s, t)) {
			break;
		}
		snprintf(name, sizeof(name), "%s_%05x.bmp", p, t / 500);
		snprintf(tmp, sizeof(tmp), "%s.tmp", name);
		fp = fopen(tmp, "wb");
		if (fp == NULL) {
			break;
		}
		if (fwrite(s->bmp, 1, s->bmp_size, fp) != (size_t)s->bmp_size) {
			fclose(fp);
			remove(tmp);
			break;
		}
		fclose(fp);
		rename(tmp, name);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	s->running = 0;
}

JNIEXPORT void JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_Cancel(
		JNIEnv *env, jclass cls, jint type) {
	get_session(type)->cancel = 1;
}

JNIEXPORT jboolean JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_IsFileSaveRun(
		JNIEnv *env, jclass cls, jint type) {
	return get_session(type)->running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welrevia_android_bestshot_jni_BestShotThumbnail_GetMovieSize(
		JNIEnv *env, jclass cls, jint type, jintArray ret) {
	Session *s = get_session(type);
	jint size[2] = {0, 0};

	if (s->fmt != NULL) {
		size[0] = s->dec->width;
		size[1] = s->dec->height;
	}
	(*env)->SetIntArrayRegion(env, ret, 0, 2, size);
}
