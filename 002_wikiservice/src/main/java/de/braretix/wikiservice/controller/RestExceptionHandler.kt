/*
 * Each handler turns the caught exception into a ProblemDetail body with a fixed status, and
 * Spring picks the handler by the exception's type. Where the exception is the service's own, its
 * message becomes the detail the client sees, so those messages must be fit to show. JPA lookup
 * failures and faulty headings get fixed texts instead. A null message gives a ProblemDetail
 * without a detail.
 */
package de.braretix.wikiservice.controller

import de.braretix.wikiservice.business.exceptions.ChapterNestingException
import de.braretix.wikiservice.business.exceptions.CircularyAncestryException
import de.braretix.wikiservice.business.exceptions.DuplicateArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.DuplicateGranteeIdException
import de.braretix.wikiservice.business.exceptions.EmptyArticleTitleException
import de.braretix.wikiservice.business.exceptions.EmptyChapterTitleException
import de.braretix.wikiservice.business.exceptions.EmptyTitleOrDescriptionException
import de.braretix.wikiservice.business.exceptions.MissingArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingManagerPermissionException
import de.braretix.wikiservice.business.exceptions.NotAWikiException
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import de.braretix.wikiservice.business.exceptions.WikiCoverImageNotImageException
import jakarta.persistence.EntityNotFoundException
import jakarta.validation.ConstraintViolationException
import org.springframework.http.HttpStatus
import org.springframework.http.ProblemDetail
import org.springframework.orm.ObjectRetrievalFailureException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Maps the service's exceptions to HTTP answers: unknown objects give 404, failed permission
 * checks 403 and rejected input 400. Anything else stays a 500.
 */
@RestControllerAdvice
class RestExceptionHandler {

    /**
     * Only NotFoundException and its subclasses arrive here; the persistence layer's own not-found
     * errors have a separate handler below.
     */
    @ExceptionHandler(NotFoundException::class)
    fun handleNotFound(ex: NotFoundException): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, ex.message)

    /**
     * A lazily loaded entity that does not exist; a fixed message keeps the JPA text from the
     * client.
     */
    @ExceptionHandler(ObjectRetrievalFailureException::class, EntityNotFoundException::class)
    fun handleEntityNotFound(ex: Exception): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, "Object was not found")

    /**
     * The 403 carries the failed permission check's message as its detail.
     */
    @ExceptionHandler(NotAllowedException::class)
    fun handleNotAllowed(ex: NotAllowedException): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.FORBIDDEN, ex.message)

    /**
     * Headings without ids or with duplicate ids come from an old article format; the client is
     * asked to reload.
     */
    @ExceptionHandler(MissingArticleHeadingIdException::class, DuplicateArticleHeadingIdException::class)
    fun handleFaultyArticleHeadings(ex: RuntimeException): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, "Old article heading format. Please reload.")

    /**
     * Two ChapterNestingException types from different packages are both listed, and the business
     * model one is written out in full because its simple name is already taken by the import.
     * IllegalArgumentException covers any require or argument check that reaches a controller, so
     * its message also goes to the client.
     */
    @ExceptionHandler(
        IllegalArgumentException::class,
        ConstraintViolationException::class,
        EmptyArticleTitleException::class,
        EmptyChapterTitleException::class,
        EmptyTitleOrDescriptionException::class,
        WikiCoverImageNotImageException::class,
        DuplicateGranteeIdException::class,
        MissingManagerPermissionException::class,
        ChapterNestingException::class,
        de.braretix.wikiservice.business.model.ChapterNestingException::class,
        CircularyAncestryException::class,
        NotAWikiException::class,
    )
    /**
     * The parameter is typed RuntimeException, so every listed exception must be one; a type
     * outside that hierarchy would keep Spring from binding the argument.
     */
    fun handleBadRequest(ex: RuntimeException): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, ex.message)
}
