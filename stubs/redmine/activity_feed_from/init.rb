# Stand-in: a Redmine plugin for the local test server, not part of the app. Redmine 5 answers
# every Atom activity feed with its newest entries and drops "from"; the servers this client was
# written for listed the days of the HTML page there. With "from", /activity.atom and
# /projects/P/activity.atom list those days again: from + 1 day, back by the
# activity_days_default setting. A feed without "from" stays as Redmine serves it.
module ActivityFeedFrom
  module Controller
    def index
      to = params[:format] == 'atom' && (params[:from].to_date + 1 rescue nil)
      Thread.current[:activity_feed_window] = to && [to - Setting.activity_days_default.to_i, to]
      super
    ensure
      Thread.current[:activity_feed_window] = nil
    end
  end

  module Fetcher
    def events(from = nil, to = nil, options = {})
      window = Thread.current[:activity_feed_window]
      window && from.nil? ? super(*window) : super
    end
  end
end

ActivitiesController.prepend ActivityFeedFrom::Controller
Redmine::Activity::Fetcher.prepend ActivityFeedFrom::Fetcher
