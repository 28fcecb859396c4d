package com.solrotix.radio.adapters;

/**
 * The projections of the app's cursors. Readers take columns by position, so the order of each
 * list is fixed. Lists used on joined URIs name the ambiguous columns with their table.
 */
public class Queries {

	/** On live_stations, live_stations/{key} and live_stations/search/{q}. */
	public interface LiveStationsList {
		String[] PROJECTION = {
				"_id",
				"station_key",
				"name",
				"small_image_url",
				"large_image_url",
				"station_schedule_data",
				"aac_url",
				"mp3_url",
				"hls_url",
				"now_playing_title",
				"favorite",
				"station_timezone",
				"call_sign",
				"link_key" };
	}

	/** On shows and shows/search/{q}. */
	public interface OnDemandList {
		String[] PROJECTION = {
				"_id",
				"show_key",
				"title",
				"last_updated",
				"image_url" };
	}

	public interface UserStationQuery {
		String[] PROJECTION = {
				"_id",
				"user_station_id",
				"title",
				"clip_data" };
	}

	public interface KeywordsQuery {
		String[] PROJECTION = {
				"_id",
				"title" };
	}

	/** On clips and clips/{key}. */
	public interface ClipDownloads {
		String[] PROJECTION = {
				"clips._id",
				"clip_key",
				"clips.title",
				"broadcast_date",
				"audio_stream_url",
				"clips.summary",
				"audio_length",
				"is_downloaded",
				"is_downloading",
				"audio_data_size_downloaded",
				"audio_data_size_total" };
	}

	/** On shows/{key}/clips, downloads and clips/{key}, which all join clips to shows. */
	public interface DownloadQuery {
		String[] PROJECTION = {
				"clips._id",
				"clip_key",
				"audio_data_size_downloaded",
				"audio_data_size_total",
				"audio_filename",
				"download_start_time",
				"is_downloaded",
				"is_downloading",
				"play_point",
				"last_byte_offset",
				"audio_stream_size",
				"audio_stream_url",
				"clips.show_key",
				"clips.title",
				"audio_length",
				"clips.summary",
				"clips.image_url",
				"shows.favorite",
				"broadcast_date",
				"is_liked" };
	}

	/** On clips/{key}: columns 0 to 11 as in {@link DownloadQuery}. */
	public interface MyStationNowPlayingQuery {
		String[] PROJECTION = {
				"clips._id",
				"clip_key",
				"audio_data_size_downloaded",
				"audio_data_size_total",
				"audio_filename",
				"download_start_time",
				"is_downloaded",
				"is_downloading",
				"play_point",
				"last_byte_offset",
				"audio_stream_size",
				"audio_stream_url",
				"clips.title",
				"audio_length",
				"clips.summary",
				"clips.image_url",
				"broadcast_date",
				"is_liked" };
	}
}
