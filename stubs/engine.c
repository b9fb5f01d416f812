/*
 * Stand-in for the native speech engine and its JNI wrapper (lib<proxy>.so), which can't be had
 * here; the Maven build compiles it with gcc. It implements only the natives that SynthesisProxy
 * and TtsActivity declare. A voice is a file "lll-CCC-name" of the data folder (3-letter language,
 * 3-letter country, voice name), whose first line is its detail text; speech is a square-wave tone
 * per character (length from the rate, frequency from the pitch, loudness from the volume) and
 * silence for white space, not real speech.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_ENGINES 256
#define NAME_SIZE 256
#define SAMPLE_RATE 16000
#define ENCODING_PCM_16BIT 2 /* AudioFormat.ENCODING_PCM_16BIT */
#define LANG_NOT_SUPPORTED -2

typedef struct {
	char name[NAME_SIZE];
	char detail[NAME_SIZE];
} Voice;

typedef struct {
	Voice *voices;
	int count;
	int current; /* the loaded voice, -1 before any load */
	int volume, rate, pitch; /* percentages */
	volatile int stopped;
} Engine;

/* SynthesisProxy.data holds an engine's index here plus one; 0 is no engine. */
static Engine *engines[MAX_ENGINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int compare_voices(const void *a, const void *b) {
	return strcmp(((const Voice *) a)->name, ((const Voice *) b)->name);
}

/* Reads the voices of the folder given as dataPath in "key=value ..." parameters, sorted by name. */
static int scan_voices(const char *params, Voice **out) {
	const char *value = strstr(params, "dataPath=");
	char path[4096], file[4096 + NAME_SIZE];
	struct dirent *entry;
	struct stat st;
	DIR *dir;
	FILE *f;
	int count = 0;

	*out = NULL;
	if (value == NULL)
		return 0;
	value += strlen("dataPath=");
	snprintf(path, sizeof path, "%.*s", (int) strcspn(value, " "), value);
	if ((dir = opendir(path)) == NULL)
		return 0;
	while ((entry = readdir(dir)) != NULL) {
		const char *name = entry->d_name;
		Voice *voice;
		if (strlen(name) <= 8 || strlen(name) >= NAME_SIZE || name[3] != '-' || name[7] != '-')
			continue;
		snprintf(file, sizeof file, "%s/%s", path, name);
		if (stat(file, &st) != 0 || !S_ISREG(st.st_mode))
			continue;
		*out = realloc(*out, (count + 1) * sizeof(Voice));
		voice = &(*out)[count++];
		strcpy(voice->name, name);
		voice->detail[0] = 0;
		if ((f = fopen(file, "r")) != NULL) {
			if (fgets(voice->detail, NAME_SIZE, f) != NULL)
				voice->detail[strcspn(voice->detail, "\r\n")] = 0;
			fclose(f);
		}
	}
	closedir(dir);
	qsort(*out, count, sizeof(Voice), compare_voices);
	return count;
}

/* The voice names, space-separated, or null when there are none. */
static jstring voice_list(JNIEnv *env, const Voice *voices, int count) {
	char *list;
	jstring result;
	int i;

	if (count == 0)
		return NULL;
	list = malloc(count * NAME_SIZE);
	list[0] = 0;
	for (i = 0; i < count; i++) {
		if (i > 0)
			strcat(list, " ");
		strcat(list, voices[i].name);
	}
	result = (*env)->NewStringUTF(env, list);
	free(list);
	return result;
}

static void copy_string(JNIEnv *env, jstring s, char *buffer, size_t size) {
	const char *chars;

	buffer[0] = 0;
	if (s == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static jfieldID data_field(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "data", "I");
}

static Engine *engine_of(JNIEnv *env, jobject self) {
	int handle = (*env)->GetIntField(env, self, data_field(env, self));
	return handle > 0 && handle <= MAX_ENGINES ? engines[handle - 1] : NULL;
}

/*
 * The TextToSpeech code of how well a voice matches: 2 for language, country and variant (the
 * voice name, or the name without its trailing digits), 1 for language and country, 0 for the
 * language alone, LANG_NOT_SUPPORTED otherwise.
 */
static int match(const Voice *voice, const char *lang, const char *country, const char *variant) {
	const char *name = voice->name + 8;
	size_t n = strlen(name);

	if (strlen(lang) != 3 || strncmp(voice->name, lang, 3) != 0)
		return LANG_NOT_SUPPORTED;
	if (strlen(country) != 3 || strncmp(voice->name + 4, country, 3) != 0)
		return 0;
	while (n > 0 && isdigit((unsigned char) name[n - 1]))
		n--;
	if (*variant && (strcmp(name, variant) == 0 || (strlen(variant) == n && strncmp(name, variant, n) == 0)))
		return 2;
	return 1;
}

/* The best match's code; its index goes to found, -1 when none matches. */
static int find_voice(JNIEnv *env, Engine *engine, jstring lang, jstring country, jstring variant, int *found) {
	char l[NAME_SIZE], c[NAME_SIZE], v[NAME_SIZE];
	int i, code, best = LANG_NOT_SUPPORTED;

	copy_string(env, lang, l, sizeof l);
	copy_string(env, country, c, sizeof c);
	copy_string(env, variant, v, sizeof v);
	*found = -1;
	for (i = 0; i < engine->count; i++) {
		code = match(&engine->voices[i], l, c, v);
		if (code > best) {
			best = code;
			*found = i;
		}
	}
	return best;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_create(JNIEnv *env, jobject self, jstring parameters) {
	const char *params = (*env)->GetStringUTFChars(env, parameters, NULL);
	Engine *engine = calloc(1, sizeof(Engine));
	int slot;

	engine->count = scan_voices(params, &engine->voices);
	(*env)->ReleaseStringUTFChars(env, parameters, params);
	engine->current = -1;
	engine->volume = engine->rate = engine->pitch = 100;

	pthread_mutex_lock(&lock);
	for (slot = 0; slot < MAX_ENGINES && engines[slot] != NULL; slot++)
		;
	if (slot < MAX_ENGINES)
		engines[slot] = engine;
	pthread_mutex_unlock(&lock);
	if (slot == MAX_ENGINES) {
		free(engine->voices);
		free(engine);
		return -1;
	}
	(*env)->SetIntField(env, self, data_field(env, self), slot + 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_destroy(JNIEnv *env, jobject self) {
	jfieldID field = data_field(env, self);
	int handle = (*env)->GetIntField(env, self, field);
	Engine *engine;

	if (handle <= 0 || handle > MAX_ENGINES)
		return 0;
	pthread_mutex_lock(&lock);
	engine = engines[handle - 1];
	engines[handle - 1] = NULL;
	pthread_mutex_unlock(&lock);
	(*env)->SetIntField(env, self, field, 0);
	if (engine != NULL) {
		free(engine->voices);
		free(engine);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_setProperty(JNIEnv *env, jobject self, jint type, jint value) {
	Engine *engine = engine_of(env, self);

	if (engine == NULL)
		return -1;
	switch (type) {
	case 2: engine->volume = value; return 0;
	case 3: engine->rate = value; return 0;
	case 4: engine->pitch = value; return 0;
	}
	return -1;
}

JNIEXPORT jstring JNICALL Java_syveto_tts_SynthesisProxy_getAvailableLanguages(JNIEnv *env, jobject self) {
	Engine *engine = engine_of(env, self);
	return engine == NULL ? NULL : voice_list(env, engine->voices, engine->count);
}

JNIEXPORT jstring JNICALL Java_syveto_tts_SynthesisProxy_getVoiceDetail(JNIEnv *env, jobject self, jstring key) {
	Engine *engine = engine_of(env, self);
	char name[NAME_SIZE];
	int i;

	copy_string(env, key, name, sizeof name);
	for (i = 0; engine != NULL && i < engine->count; i++)
		if (strcmp(engine->voices[i].name + 8, name) == 0)
			return (*env)->NewStringUTF(env, engine->voices[i].detail);
	return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_syveto_tts_SynthesisProxy_getLanguage(JNIEnv *env, jobject self) {
	Engine *engine = engine_of(env, self);
	jobjectArray result;
	char part[4];
	const char *name;

	if (engine == NULL || engine->current < 0)
		return NULL;
	name = engine->voices[engine->current].name;
	result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	snprintf(part, sizeof part, "%.3s", name);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, part));
	snprintf(part, sizeof part, "%.3s", name + 4);
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, part));
	(*env)->SetObjectArrayElement(env, result, 2, (*env)->NewStringUTF(env, name + 8));
	return result;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_isLanguageAvailable(JNIEnv *env, jobject self,
		jstring lang, jstring country, jstring variant) {
	Engine *engine = engine_of(env, self);
	int found;
	return engine == NULL ? LANG_NOT_SUPPORTED : find_voice(env, engine, lang, country, variant, &found);
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_loadLanguage(JNIEnv *env, jobject self,
		jstring lang, jstring country, jstring variant) {
	Engine *engine = engine_of(env, self);
	int found, code;

	if (engine == NULL)
		return LANG_NOT_SUPPORTED;
	code = find_voice(env, engine, lang, country, variant, &found);
	if (found >= 0)
		engine->current = found;
	return code;
}

/* Hands a piece of audio to the callback; one that refuses it (stopped by the framework) ends the synthesis. */
static void send_audio(JNIEnv *env, Engine *engine, jobject cb, jmethodID audio, jbyteArray array, char *buffer, int used) {
	(*env)->SetByteArrayRegion(env, array, 0, used, (jbyte *) buffer);
	if ((*env)->CallIntMethod(env, cb, audio, array, 0, used) != 0)
		engine->stopped = 1;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_synthesizeText(JNIEnv *env, jobject self, jstring text, jobject cb) {
	Engine *engine = engine_of(env, self);
	jclass type;
	jmethodID audio;
	jbyteArray array;
	const jchar *chars;
	jsize length, i;
	char *buffer;
	int size, used = 0, s;

	if (engine == NULL || engine->current < 0)
		return -1;
	engine->stopped = 0;
	type = (*env)->GetObjectClass(env, cb);
	audio = (*env)->GetMethodID(env, type, "audioAvailable", "([BII)I");
	size = (*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, type, "getMaxBufferSize", "()I")) & ~1;
	if (size < 2)
		size = 2;
	(*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, type, "start", "(III)I"), SAMPLE_RATE, ENCODING_PCM_16BIT, 1);

	buffer = malloc(size);
	array = (*env)->NewByteArray(env, size);
	length = (*env)->GetStringLength(env, text);
	chars = (*env)->GetStringChars(env, text, NULL);
	for (i = 0; i < length && !engine->stopped; i++) {
		int silent = chars[i] < 128 && isspace(chars[i]);
		int samples = SAMPLE_RATE / 12 * 100 / (engine->rate > 0 ? engine->rate : 1);
		int frequency = (150 + chars[i] % 16 * 25) * engine->pitch / 100;
		int period = frequency > 0 && SAMPLE_RATE / frequency >= 2 ? SAMPLE_RATE / frequency : 2;
		int amplitude = silent ? 0 : 160 * engine->volume;
		if (amplitude > 32767)
			amplitude = 32767;
		for (s = 0; s < samples && !engine->stopped; s++) {
			short sample = s % period < period / 2 ? amplitude : -amplitude;
			buffer[used++] = sample & 0xff;
			buffer[used++] = (sample >> 8) & 0xff;
			if (used == size) {
				send_audio(env, engine, cb, audio, array, buffer, used);
				used = 0;
			}
		}
	}
	if (used > 0)
		send_audio(env, engine, cb, audio, array, buffer, used);
	(*env)->ReleaseStringChars(env, text, chars);
	free(buffer);
	(*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, type, "done", "()I"));
	return 0;
}

JNIEXPORT jint JNICALL Java_syveto_tts_SynthesisProxy_stop(JNIEnv *env, jobject self) {
	Engine *engine = engine_of(env, self);

	if (engine != NULL)
		engine->stopped = 1;
}

JNIEXPORT jstring JNICALL Java_syveto_tts_TtsActivity_getAvailableLanguages(JNIEnv *env, jobject self, jstring parameters) {
	const char *params = (*env)->GetStringUTFChars(env, parameters, NULL);
	Voice *voices;
	int count = scan_voices(params, &voices);
	jstring result = voice_list(env, voices, count);

	(*env)->ReleaseStringUTFChars(env, parameters, params);
	free(voices);
	return result;
}
