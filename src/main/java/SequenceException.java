//
// Sequence exception
//

class SequenceException extends Exception
{

  // identification
  private String  reason;

  // construction
  public SequenceException()
  {
    // Default reason used when none is given; toString returns only this reason, not the usual
    // class-name prefix.
    reason = new String("Sequence exception");
  }      
  public SequenceException(String sReason)
  {
    reason = new String(sReason);
  }

  // information
  public String toString()
  {
    return reason;
  }                                                      

};
