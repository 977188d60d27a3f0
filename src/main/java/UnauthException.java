// Exception type for unauthorized conditions, which will 
// typically require a redirection to a fallback page.
public class UnauthException extends Exception
{
	// intentionally empty
}
