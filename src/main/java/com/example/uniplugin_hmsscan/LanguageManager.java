/*
 * Maps fixed text keys to dialog strings in two languages. The constructor stores the code,
 * turning null into zh, and getString returns the English text only when that code is exactly en,
 * otherwise the non-English text. HmsScanModule builds one per language choice and reads titles,
 * messages and button labels from it.
 */
package com.example.uniplugin_hmsscan;

public class LanguageManager {
    /**
     * Compared with equals against en on every lookup, so case and region matter: EN or en-US both
     * get the non-English strings.
     */
    private String language;
    
    public LanguageManager(String language) {
        // Only null is replaced; any other value, even an empty string, is kept as given and then
        // reads as non-English.
        this.language = language != null ? language : "zh";
    }
    
    /**
     * A String switch compares with equals and throws NullPointerException for a null key, while
     * an unknown key falls to default instead of failing.
     */
    public String getString(String key) {
        switch (key) {
            // 权限相关
            case "permission_title_camera":
                return "en".equals(language) ? "Camera Permission" : "\u76f8\u673a\u6743\u9650";
            // permission_title_storage_scan and permission_title_storage return different titles;
            // HmsScanModule's storage error dialog asks for the latter.
            case "permission_title_storage_scan":
                return "en".equals(language) ? "Storage Permission" : "\u5b58\u50a8\u6743\u9650";
            case "permission_title_storage":
                return "en".equals(language) ? "Photos and Videos Permission" : "\u7167\u7247\u548c\u89c6\u9891\u6743\u9650";
            case "permission_message_storage_scan":
                return "en".equals(language)
                        ? "The app needs photos and videos permission to scan QR codes from the gallery. Please enable photos and videos permission in Settings."
                        : "\u5e94\u7528\u9700\u8981\u7167\u7247\u548c\u89c6\u9891\u6743\u9650\u624d\u80fd\u4ece\u76f8\u518c\u9009\u62e9\u56fe\u7247\u626b\u7801\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u5f00\u542f\u7167\u7247\u548c\u89c6\u9891\u6743\u9650";
            case "permission_message_storage":
                return "en".equals(language)
                        ? "You have turned off photos and videos permission. Please go to Settings to manually enable it."
                        : "\u60a8\u5df2\u5173\u95ed\u7167\u7247\u548c\u89c6\u9891\u6743\u9650\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u624b\u52a8\u5f00\u542f";
            case "permission_message_storage2":
                return "en".equals(language)
                        ? "Permission denied. Please enable permission in Settings to use the gallery function."
                        : "\u6743\u9650\u88ab\u62d2\u7edd\uff0c\u8bf7\u5728\u8bbe\u7f6e\u4e2d\u5f00\u542f\u6743\u9650\u4ee5\u4f7f\u7528\u76f8\u518c\u529f\u80fd";
            case "permission_message_camera":
                return "en".equals(language)
                        ? "You have turned off camera permission. Please go to Settings to manually enable it."
                        : "\u60a8\u5df2\u5173\u95ed\u76f8\u673a\u6743\u9650\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u624b\u52a8\u5f00\u542f";
            case "permission_message_camera_denied":
                return "en".equals(language)
                        ? "Camera permission denied by user"
                        : "\u7528\u6237\u62d2\u7edd\u4e86\u76f8\u673a\u6743\u9650\u7533\u8bf7";
            // Message of the rationale dialog shown before the system camera prompt.
            case "permission_rationale_camera":
                return "en".equals(language)
                        ? "This app needs access to your camera to provide scanning functionality. The scanning feature helps you quickly identify QR codes, barcodes, etc. The app will not access your camera when running in the background, only when you use the scanning feature."
                        : "\u672c\u5e94\u7528\u9700\u8981\u8bbf\u95ee\u60a8\u7684\u76f8\u673a\u4ee5\u63d0\u4f9b\u626b\u7801\u529f\u80fd\u3002\u626b\u7801\u529f\u80fd\u53ef\u4ee5\u5e2e\u52a9\u60a8\u5feb\u901f\u8bc6\u522b\u4e8c\u7ef4\u7801\u3001\u6761\u5f62\u7801\u7b49\u3002\u5e94\u7528\u4e0d\u4f1a\u5728\u540e\u53f0\u8fd0\u884c\u65f6\u8bbf\u95ee\u60a8\u7684\u76f8\u673a\uff0c\u4ec5\u5728\u60a8\u4f7f\u7528\u626b\u7801\u529f\u80fd\u65f6\u624d\u4f1a\u542f\u7528\u76f8\u673a\u3002";
            case "permission_rationale_storage":
                return "en".equals(language)
                        ? "This app needs access to your photo gallery to provide the function of recognizing QR codes from images. This feature helps you select saved QR code images for recognition. The app will only access the images you select, will not access other irrelevant files, and will not upload your images to any server."
                        : "\u672c\u5e94\u7528\u9700\u8981\u8bbf\u95ee\u60a8\u7684\u76f8\u518c\u4ee5\u63d0\u4f9b\u4ece\u56fe\u7247\u4e2d\u8bc6\u522b\u4e8c\u7ef4\u7801\u7684\u529f\u80fd\u3002\u6b64\u529f\u80fd\u53ef\u4ee5\u5e2e\u52a9\u60a8\u9009\u62e9\u5df2\u4fdd\u5b58\u7684\u4e8c\u7ef4\u7801\u56fe\u7247\u8fdb\u884c\u8bc6\u522b\u3002\u5e94\u7528\u53ea\u4f1a\u8bbf\u95ee\u60a8\u9009\u62e9\u7684\u56fe\u7247\uff0c\u4e0d\u4f1a\u8bbf\u95ee\u5176\u4ed6\u65e0\u5173\u6587\u4ef6\uff0c\u4e5f\u4e0d\u4f1a\u4e0a\u4f20\u60a8\u7684\u56fe\u7247\u5230\u4efb\u4f55\u670d\u52a1\u5668\u3002";
            // Button labels shared by both dialogs in HmsScanModule.
            case "allow":
                return "en".equals(language) ? "Allow" : "\u5141\u8bb8";
            case "cancel":
                return "en".equals(language) ? "Cancel" : "\u53d6\u6d88";
            case "settings":
                return "en".equals(language) ? "Go to Settings" : "\u53bb\u8bbe\u7f6e";

            // 默认值
            default:
                // An unknown or misspelled key gets this no-content text rather than an error, so
                // a typo shows up only as wrong wording; for example, getString("alow") with en
                // returns "No content recognized".
                return "en".equals(language) ? "No content recognized" : "\u672a\u8bc6\u522b\u5230\u5185\u5bb9";
        }
    }
}
