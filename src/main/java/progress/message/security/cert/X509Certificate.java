package progress.message.security.cert;

/**
 * A peer's certificate, as the HTTPS connection keeps it.
 */
public class X509Certificate
{
}
