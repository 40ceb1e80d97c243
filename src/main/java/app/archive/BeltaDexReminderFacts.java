/*
 * Holds a value snapshot of reminder counts: due reviews, new words remaining, the study day, an
 * optional weekly plan scope and optional per-review due timestamps. It converts that snapshot to
 * and from JSON, and also builds it from a plain map. fromMap and fromJson build instances from
 * decoded input, and toJson writes the same keys back. countDueAt answers how many reviews are due
 * by a given instant. equals and hashCode cover all five fields, so snapshots with equal content
 * compare and hash alike.
 */
package app.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeltaDexReminderFacts {
  public final int dueReviewCount;
  public final int newWordsRemaining;
  public final String studyDay;
  public final JSONObject weeklyPlanScope;
  /**
   * Millisecond due times, one per review, compared against countDueAt's timestamp; when null,
   * only the day-level count is available.
   */
  public final List dueAt;

  public BeltaDexReminderFacts( int dueReviewCount, int newWordsRemaining, String studyDay,
                             JSONObject weeklyPlanScope, ArrayList dueAt ) {
    this.dueReviewCount = dueReviewCount;
    this.newWordsRemaining = newWordsRemaining;
    this.studyDay = studyDay;
    this.weeklyPlanScope = weeklyPlanScope;
    this.dueAt = dueAt;
  }

  /**
   * Count due reviews at a time rather than day granularity.
   */
  public final Integer countDueAt ( long timestampMillis, String now ) {
    // With per-review times, counts those at or before the instant: dueAt [100, 200, 300] with
    // timestamp 200 gives 2.
    if ( dueAt != null ) {
      return ( int ) dueAt.stream().filter( due -> ( ( Number ) due ).longValue() <= timestampMillis ).count();
    }
    // Without times, the day total applies only when studyDay equals now; any other day yields
    // null rather than zero.
    return studyDay.equals( now ) ? dueReviewCount : null;
  }

  /** The inverse of toJson for the map the Dart side sends; numbers may be Integer or Long. */
  public static BeltaDexReminderFacts fromMap( Map<String, ?> map ) {
    // Missing keys read as null, so an absent scope or due list stays null, while a missing count
    // fails on unboxing.
    Map<?, ?> scope = ( Map<?, ?> ) map.get( "weeklyPlanScope" );
    List<?> due = ( List<?> ) map.get( "dueAt" );
    ArrayList<Long> dueAt = null;
    if ( due != null ) {
      dueAt = new ArrayList<>();
      // Each element is widened to long, so mixed Integer and Long entries end up as a uniform
      // list of Long.
      for ( Object value : due ) dueAt.add( ( ( Number ) value ).longValue() );
    }
    return new BeltaDexReminderFacts( ( ( Number ) map.get( "dueReviewCount" ) ).intValue(),
        ( ( Number ) map.get( "newWordsRemaining" ) ).intValue(), ( String ) map.get( "studyDay" ),
        scope == null ? null : new JSONObject( scope ), dueAt );
  }

  /** The inverse of toJson. */
  public static BeltaDexReminderFacts fromJson( JSONObject json ) throws JSONException {
    // The opt lookups leave dueAt and weeklyPlanScope null when absent, while the three get
    // lookups throw JSONException when their keys are missing.
    JSONArray due = json.optJSONArray( "dueAt" );
    ArrayList<Long> dueAt = null;
    if ( due != null ) {
      dueAt = new ArrayList<>();
      for ( int index = 0; index < due.length(); index++ ) dueAt.add( due.getLong( index ) );
    }
    return new BeltaDexReminderFacts( json.getInt( "dueReviewCount" ), json.getInt( "newWordsRemaining" ),
        json.getString( "studyDay" ), json.optJSONObject( "weeklyPlanScope" ), dueAt );
  }

  /** Serializes these facts to JSON. */
  public final JSONObject toJson() {
    // JSONException from put is rethrown unchecked through sneakyThrow, so the method declares no
    // checked exception.
    try {
      JSONObject json = new JSONObject();
      json.put( "dueReviewCount", dueReviewCount );
      json.put( "newWordsRemaining", newWordsRemaining );
      json.put( "studyDay", studyDay );
      // Putting a null scope drops the key, which fromJson's optJSONObject reads back as null.
      json.put( "weeklyPlanScope", weeklyPlanScope );
      final List entries = dueAt;
      // dueAt is written only when present, matching fromJson's treatment of a missing array as
      // null.
      if ( entries != null ) json.put( "dueAt", new JSONArray( entries ) );
      return json;
    }
    catch ( Throwable e ) { throw sneakyThrow( e ); }
  }

  @Override
  public final boolean equals( Object other ) {
    if ( this == other ) return true;
    if ( !( other instanceof BeltaDexReminderFacts ) ) return false;
    BeltaDexReminderFacts facts = ( BeltaDexReminderFacts ) other;
    if ( dueReviewCount != facts.dueReviewCount ) return false;
    if ( newWordsRemaining != facts.newWordsRemaining ) return false;
    if ( !Intrinsics.areEqual( studyDay, facts.studyDay ) ) return false;
    if ( !Intrinsics.areEqual( weeklyPlanScope, facts.weeklyPlanScope ) ) return false;
    if ( !Intrinsics.areEqual( dueAt, facts.dueAt ) ) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Combines the fields by multiplying by 31, in the same order that equals checks them; a null
    // scope or dueAt contributes 0.
    int result = Integer.hashCode( dueReviewCount ) * 31;
    result = ( Integer.hashCode( newWordsRemaining ) + result ) * 31;
    result = ( studyDay.hashCode() + result ) * 31;
    result = ( result + ( weeklyPlanScope == null ? 0 : weeklyPlanScope.hashCode() ) ) * 31;
    return result + ( dueAt != null ? dueAt.hashCode() : 0 );
  }

  @Override
  public final String toString() {
    return "BeltaDexReminderFacts(dueReviewCount=" + dueReviewCount + ", newWordsRemaining=" + newWordsRemaining
        + ", studyDay=" + studyDay + ", weeklyPlanScope=" + weeklyPlanScope + ", dueAt=" + dueAt + ")";
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
    // The cast is erased at runtime, so the original checked exception propagates unchanged; the
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw ( T ) thrown;
  }
}   // class BeltaDexReminderFacts
