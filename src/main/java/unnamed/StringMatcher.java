package unnamed;

public interface StringMatcher
{
    boolean matches(String subject, String pattern);
}
