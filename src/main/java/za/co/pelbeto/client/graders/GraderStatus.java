/*
 * Only two fault states are declared, and a new Grader starts with a null status.
 */
package za.co.pelbeto.client.graders;

/**
 * The state of a grader as the server sees it. A grader that has not answered for more than five
 * minutes is GraderResponseMissing, after ten it has Failed.
 */
public enum GraderStatus
{
	GraderResponseMissing,
	Failed
}
