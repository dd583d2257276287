package com.zalvera.nativeservices.resources;

public final class R
{

	private R()
	{
	}

	public static final class string
	{
		public static final int com_crashlytics_android_build_id = 2131755052;
		public static final int default_web_client_id = 2131755106;
		public static final int firebase_database_url = 2131755110;
		public static final int gcm_defaultSenderId = 2131755111;
		public static final int google_api_key = 2131755112;
		public static final int google_app_id = 2131755113;
		public static final int google_crash_reporting_api_key = 2131755114;
		public static final int google_storage_bucket = 2131755115;
		public static final int gpgs_app_id = 2131755116;
		public static final int project_id = 2131755304;

		private string()
		{
		}
	}

}
