/*
 * Shared resolver that swaps a message for a stored setting: resolve looks up the message only
 * when the code is ResolverKeys.SETTING, and keeps the message unless the stored value is
 * non-empty. createException builds a ProtocolException whose message is formatted through this
 * shared instance.
 */
package VelviMex;

import java.util.Hashtable;

public class SettingResolver implements MessageResolver
{
    public static SettingResolver instance = new SettingResolver();
    private Hashtable<String, String> _settings = null;

    protected SettingResolver()
    {
        _settings = new Hashtable<String, String>();
    }

    @Override
    public String resolve(String code, String message)
    {
        String result = message;
        if (code.equals(ResolverKeys.SETTING))
        {
            String s = _settings.get(message);
            if (!StringUtil.isNullOrEmpty(s))
                result = s;
        }
        return result;
    }

    public static ProtocolException createException(ErrorCategory category, int code, String format, Object... params)
    {
        return ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder()
                .category(category)
                .code(code)
                .message(instance, format, params)
                .build()
        );
    }
}
