/*
 * The calling web application's part: configures the library, points the STS SDK at the given
 * host:port (the stand-in in stubs/), and prints both upload infos as the browser would get them.
 * Usage: UploadExample <sts host:port> <identity> <saveDir> <ext> [callbackUrl]
 */
import com.aliyuncs.profile.DefaultProfile;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.tools.StsTools;
import com.jz.common.utils.json.GsonTools;

public class UploadExample {
	public static void main(String[] args) throws Exception {
		// Routes the SDK's cn-beijing STS calls to args[0], so getTemporaryUploadToken reaches the
		// given host:port instead of the public STS endpoint.
		DefaultProfile.addEndpoint("cn-beijing", "Sts", args[0]);
		AliyunConfig config = AliyunConfig.of().setEndpoint("oss-cn-beijing.aliyuncs.com").setBucketName("example-bucket")
				.setAccessKeyId("LTAIexampleKeyId").setAccessKeySecret("exampleKeySecret");
		StsTokenConfig tokenConfig = StsTokenConfig.of().setBasePath("uploads").setSaveDir(args[2]).setExt(args[3])
				.setCallback(args.length > 4 ? args[4] : null).setCallbackBody("user=" + args[1]).setCdnHost("cdn.example.com")
				.setTokenExpireSeconds(3600).setEnableHttps(true);

		StsTools tools = StsTools.getInstance(config);
		// This task is signed with the account key. The next call uses temporary STS credentials
		// instead.
		System.out.println(GsonTools.gson.toJson(tools.getSignUploadTask(args[1], tokenConfig)));
		System.out.println(GsonTools.gson.toJson(tools.getTemporaryUploadToken(args[1], tokenConfig)));
	}
}
